/*
 * Handles the plugin's command and its tab completion. The lowercased first argument picks a
 * subcommand, and with no argument a player gets the clients menu. Each branch first passes its
 * permission through require, which also messages the sender and plays a deny sound for players.
 * check resolves its target among online sessions first and otherwise through the client store,
 * whose callbacks run on the storage thread, so answer hands the reply back to the server
 * scheduler before any messaging. onCommand returns true on every path, so usage is always
 * reported through the plugin's own messages.
 */
package net.beltaza.moddetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.moddetector.lib.platform.Scheduler;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** The plugin's command with its subcommands and tab completion. */
final class DetectorCommand implements CommandExecutor, TabCompleter {

	/**
	 * Offered by tab completion only; onCommand also accepts "info" as an alias of check, which is
	 * not listed here.
	 */
	private static final List<String> SUBS = List.of("check", "list", "rules", "alerts", "reload");

	private final ModDetectorPlugin plugin;

	DetectorCommand(ModDetectorPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

		// No argument becomes the empty string, which selects the menu branch below.
		String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
		switch (sub) {
			case "" -> {
				// The menu needs an inventory to open, so the console gets its own usage message.
				if (!(sender instanceof Player player)) {
					plugin.message(sender, "usage-console");
					return true;
				}
				if (!require(sender, ModDetectorPlugin.PERM_CHECK)) return true;
				plugin.sound(player, "menu-open");
				new ClientsMenu(player, plugin, 0).open();
			}
			// Without a target the sender gets check-usage instead of a lookup.
			case "check", "info" -> {
				if (!require(sender, ModDetectorPlugin.PERM_CHECK)) return true;
				if (args.length < 2) {
					plugin.message(sender, "check-usage");
					return true;
				}
				check(sender, args[1]);
			}
			case "list" -> {
				if (!require(sender, ModDetectorPlugin.PERM_CHECK)) return true;
				list(sender);
			}
			case "rules" -> {
				if (!require(sender, ModDetectorPlugin.PERM_CHECK)) return true;
				rules(sender);
			}
			case "alerts" -> {
				if (!(sender instanceof Player player)) {
					plugin.message(sender, "players-only");
					return true;
				}
				if (!require(sender, ModDetectorPlugin.PERM_ALERTS)) return true;
				// toggleMute returns the new state, so true means alerts are now muted and
				// alerts-off is sent.
				boolean muted = plugin.toggleMute(player.getUniqueId());
				plugin.message(player, muted ? "alerts-off" : "alerts-on");
			}
			case "reload" -> {
				if (!require(sender, ModDetectorPlugin.PERM_RELOAD)) return true;
				// The rule count is read after reload, so the message reports the freshly loaded
				// rules alongside the returned checked count.
				int checked = plugin.reload();
				plugin.message(sender, "reloaded", Map.of(
					"rules", String.valueOf(plugin.rules().size()),
					"checked", String.valueOf(checked)));
			}
			default -> plugin.message(sender, "usage");
		}
		return true;
	}

	/**
	 * On false the sender has already been told; callers just return.
	 */
	private boolean require(CommandSender sender, String permission) {
		if (sender.hasPermission(permission)) return true;
		plugin.message(sender, "no-permission");
		if (sender instanceof Player player) plugin.sound(player, "deny");
		return false;
	}

	// === /moddetector check ===

	private void check(CommandSender sender, String target) {
		/* An online player by name first; otherwise a UUID is looked up live and then in the
		 * storage, and a name in the storage. */
		Session session = plugin.sessionByName(target);
		// An online player with that name wins over any UUID or stored record.
		if (session != null) {
			plugin.printSession(sender, session);
			return;
		}
		UUID id = null;
		try {
			id = UUID.fromString(target);
		} catch (IllegalArgumentException iae) {
			// not a UUID - a player name
		}
		if (id != null) {
			Session live = plugin.session(id);
			// A live session is printed only once it is checked; otherwise the stored record is
			// used.
			if (live != null && live.checked) {
				plugin.printSession(sender, live);
				return;
			}
			// Copied because id is assigned inside the try and so cannot be captured by the
			// lambda.
			UUID found = id;
			plugin.store().read(id, record -> answer(sender, target, found, record));
			return;
		}
		// Not a UUID: the store is searched by name, case-insensitively, and returns the most
		// recently seen match.
		plugin.store().findByName(target, (uuid, record) -> answer(sender, target, uuid, record));
	}

	/** The lookup ran on the storage thread; the answer goes back through the scheduler. */
	private void answer(CommandSender sender, String typed, UUID uuid, ClientRecord record) {
		Runnable whatToDo = () -> {
			// A player who went offline during the lookup gets no reply.
			if (sender instanceof Player player && !player.isOnline()) return;
			// A missing UUID or record means nothing was found; the text as typed is echoed back.
			if (uuid == null || record == null) {
				plugin.message(sender, "check-unknown", Map.of("player", typed));
			} else {
				plugin.printRecord(sender, uuid, record);
			}
		};
		// A player's reply runs on that player's entity scheduler, the console's on the global
		// one.
		if (sender instanceof Player player) {
			Scheduler.atEntity(plugin, player, whatToDo);
		} else {
			Scheduler.global(plugin, whatToDo);
		}
	}

	private void list(CommandSender sender) {
		List<Session> sessions = plugin.sessions();
		if (sessions.isEmpty()) {
			plugin.message(sender, "list-empty");
			return;
		}
		// Detected means the session matched at least one rule.
		long detected = sessions.stream().filter(s -> !s.matches.isEmpty()).count();
		plugin.message(sender, "list-header", Map.of(
			"count", String.valueOf(sessions.size()),
			"detected", String.valueOf(detected)));

		for (Session session : sessions) {
			Map<String, String> values = new HashMap<>();
			values.put("player", session.name);
			values.put("brand", plugin.brandText(session.brand));
			values.put("mods", plugin.modsText(session.modNames()));
			values.put("channels", String.valueOf(session.channels.size()));
			plugin.message(sender, session.matches.isEmpty() ? "list-line" : "list-line-detected", values);
		}
	}

	private void rules(CommandSender sender) {
		Rules rules = plugin.rules();
		plugin.message(sender, "rules-header", Map.of("count", String.valueOf(rules.size())));
		for (Rules.Rule rule : rules.all()) {
			Map<String, String> values = new HashMap<>();
			values.put("rule", rule.id());
			values.put("mod", rule.name());
			// The action enum's name is shown in lower case, e.g. a constant KICK appears as kick.
			values.put("action", rule.action().name().toLowerCase(Locale.ROOT));
			values.put("brands", String.valueOf(rule.brands().size()));
			values.put("channels", String.valueOf(rule.channels().size()));
			plugin.message(sender, "rules-line", values);
		}
	}

	// === Tab ===

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
		List<String> completions = new ArrayList<>();
		if (args.length == 1) {
			String typed = args[0].toLowerCase(Locale.ROOT);
			for (String sub : SUBS) {
				if (sub.startsWith(typed)) completions.add(sub);
			}
		} else if (args.length == 2 && (args[0].equalsIgnoreCase("check") || args[0].equalsIgnoreCase("info"))) {
			String typed = args[1].toLowerCase(Locale.ROOT);
			for (Session session : plugin.sessions()) {
				// Matched by case-insensitive prefix, but the name is completed in its original
				// casing.
				if (session.name.toLowerCase(Locale.ROOT).startsWith(typed)) {
					completions.add(session.name);
				}
			}
		}
		return completions;
	}
}
