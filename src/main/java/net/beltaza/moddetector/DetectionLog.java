package net.beltaza.moddetector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

/**
 * Appends one timestamped line per detection to detections.log; when the file grows past
 * the limit it is moved to detections-old.log.
 */
final class DetectionLog {

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final Plugin plugin;
	private final File file;
	private final File old;

	/* One thread, so the lines are written in order. */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(
		runnable -> new Thread(runnable, "SKModDetector-Log"));

	/* Set by configure(). */
	private volatile boolean enabled = true;
	/**
	 * Default is 5 MiB.
	 */
	private volatile long maxBytes = 5 * 1024 * 1024L;

	DetectionLog(Plugin plugin) {
		this.plugin = plugin;
		this.file = new File(plugin.getDataFolder(), "detections.log");
		this.old = new File(plugin.getDataFolder(), "detections-old.log");
	}

	void configure(boolean enabled, double maxMegabytes) {
		this.enabled = enabled;
		// Floored at 0.1 MB: 0 gives 104857 bytes, and 2.5 gives 2621440.
		this.maxBytes = (long) (Math.max(0.1, maxMegabytes) * 1024 * 1024);
	}

	File file() {
		return file;
	}

	/** Queues the line; the file is written on the worker thread. */
	void append(String line) {
		if (!enabled || line == null || line.isEmpty()) return;
		// The timestamp is taken at append time on the caller's thread, not when the worker writes
		// the line.
		String record = LocalDateTime.now().format(STAMP) + " | " + line + System.lineSeparator();
		try {
			worker.execute(() -> write(record));
		} catch (RejectedExecutionException ree) {
			// the worker has been shut down - the line is dropped
			plugin.getLogger().fine("detections.log closed, line dropped: " + line);
		}
	}

	private void write(String record) {
		try {
			File parent = file.getParentFile();
			// The data folder may not exist yet on first write.
			if (!parent.exists() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
			// The size is checked before writing, so the file can pass the limit by one line. Only
			// one old generation is kept, because the move replaces it.
			if (file.exists() && file.length() > maxBytes) {
				Files.move(file.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.writeString(file.toPath(), record, StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException | RuntimeException e) {
			// Errors are only logged, so the worker keeps writing later lines.
			plugin.getLogger().warning("Could not write detections.log: " + e);
		}
	}

	/** Waits up to 5 seconds for the queued lines to be written. */
	void close() {
		// After this, append() drops new lines instead of queuing them.
		worker.shutdown();
		try {
			if (!worker.awaitTermination(5, TimeUnit.SECONDS)) {
				plugin.getLogger().warning("detections.log did not finish writing within 5s.");
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}
}
