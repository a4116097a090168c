package net.beltaza.moddetector;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.beltaza.moddetector.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/** Stored client records, also for players that are offline. */
final class ClientStore {

	/** Collection in the storage. */
	static final String NS = "moddetector-clients";

	private static final String F_NAME = "name";
	private static final String F_BRAND = "brand";
	private static final String F_MODS = "mods";
	private static final String F_CHANNELS = "channels";
	private static final String F_SEEN = "seen";

	/** How often the storage is flushed. */
	private static final long FLUSH_SECONDS = 60;

	private final Plugin plugin;
	private final Storage storage;

	/* A single thread does all storage work, off the caller's thread. */
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(
		runnable -> new Thread(runnable, "SKModDetector-Storage"));

	ClientStore(Plugin plugin, Storage storage) {
		this.plugin = plugin;
		this.storage = storage;
		// Flushes run on the same single worker as writes, so they never overlap. The catch is
		// needed because an exception escaping a periodic task stops all later runs.
		worker.scheduleWithFixedDelay(() -> {
			try {
				storage.flush();
			} catch (RuntimeException re) {
				plugin.getLogger().log(Level.WARNING, "Could not write the client records", re);
			}
		}, FLUSH_SECONDS, FLUSH_SECONDS, TimeUnit.SECONDS);
	}

	void save(UUID uuid, ClientRecord record) {
		Map<String, String> fields = new HashMap<>();
		fields.put(F_NAME, record.name());
		fields.put(F_BRAND, record.brand());
		fields.put(F_MODS, record.mods());
		fields.put(F_CHANNELS, record.channels());
		fields.put(F_SEEN, String.valueOf(record.seen()));
		submit(() -> storage.write(NS, uuid.toString(), fields), "save the client of " + record.name() + " (" + uuid + ")");
	}

	/** Queues a flush of the storage. */
	void flush() {
		submit(storage::flush, "write the client records");
	}

	/** The callback gets null if nothing is stored for this player. */
	void read(UUID uuid, Consumer<ClientRecord> callback) {
		// The callback runs on the storage thread, not the caller's. Callers must move back to a
		// server thread before touching players.
		submit(() -> callback.accept(record(storage.read(NS, uuid.toString()))), "read the client of " + uuid);
	}

	/** When there are multiple clients kept with the same name, the one most recently seen. */
	void findByName(String name, BiConsumer<UUID, ClientRecord> callback) {
		submit(() -> {
			UUID best = null;
			ClientRecord record = null;
			// Starting at -1 lets a record with seen 0 (missing or unparseable) still win when it
			// is the only match.
			long bestSeen = -1;
			String lower = name.toLowerCase(Locale.ROOT);
			for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
				// Names match case-insensitively. Locale.ROOT keeps the lowercasing the same on
				// every server locale.
				if (!entry.getValue().getOrDefault(F_NAME, "").toLowerCase(Locale.ROOT).equals(lower)) continue;
				ClientRecord candidate = record(entry.getValue());
				// Only a strictly newer record replaces the current best. On equal seen values,
				// the first one met in map order is kept.
				if (candidate != null && candidate.seen() > bestSeen) {
					try {
						best = UUID.fromString(entry.getKey());
						record = candidate;
						bestSeen = candidate.seen();
					} catch (IllegalArgumentException iae) {
						// a record whose key is not a UUID is skipped
					}
				}
			}
			callback.accept(best, record);
		}, "look up the client of " + name);
	}

	private static ClientRecord record(Map<String, String> fields) {
		// An empty field map is treated like an absent record.
		if (fields == null || fields.isEmpty()) return null;
		long seen;
		try {
			// A missing or non-numeric seen value becomes 0.
			seen = Long.parseLong(fields.getOrDefault(F_SEEN, "0").trim());
		} catch (NumberFormatException nfe) {
			seen = 0;
		}
		return new ClientRecord(fields.getOrDefault(F_NAME, ""), fields.getOrDefault(F_BRAND, ""),
			fields.getOrDefault(F_MODS, ""), fields.getOrDefault(F_CHANNELS, ""), seen);
	}

	private void submit(Runnable task, String description) {
		try {
			// A failing task only logs a warning with its description. Tasks queued behind it
			// still run.
			worker.execute(() -> {
				try {
					task.run();
				} catch (RuntimeException re) {
					plugin.getLogger().log(Level.WARNING, "Could not " + description, re);
				}
			});
		} catch (RejectedExecutionException ree) {
			/* The worker is already shut down; shutdown() flushes the storage itself. */
			plugin.getLogger().warning("Could not " + description + ": the plugin is shutting down.");
		}
	}

	/** At shutdown: finish the queued tasks, flush and close the storage. */
	void shutdown() {
		// shutdown() lets queued tasks finish but cancels the periodic flush, so the flush below
		// is the last one.
		worker.shutdown();
		try {
			if (!worker.awaitTermination(5, TimeUnit.SECONDS)) {
				plugin.getLogger().warning("Client records did not finish saving within 5s.");
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
		try {
			// This flush runs even when the wait timed out or was interrupted.
			storage.flush();
		} catch (RuntimeException re) {
			plugin.getLogger().log(Level.SEVERE, "Could not write the client records on shutdown", re);
		}
		storage.close();
	}
}
