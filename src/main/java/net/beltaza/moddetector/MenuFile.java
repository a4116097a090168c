/*
 * Reads the clients menu file once, in the constructor, and holds what ClientsMenu needs: the
 * layout config, the character that marks player slots, the slots that character occupies, and the
 * head templates for clean and detected players. All fields are final, so edits to the file take
 * effect only through a new MenuFile. Problems in the file are logged as warnings instead of
 * failing the load, and a missing head section is replaced by a plain in-memory head.
 */
package net.beltaza.moddetector;

import java.util.List;

import net.beltaza.moddetector.lib.config.ConfigFile;
import net.beltaza.moddetector.lib.gui.ItemSpec;
import net.beltaza.moddetector.lib.gui.MenuConfig;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** The clients menu file: layout, player slots and the heads for clean and detected players. */

public final class MenuFile {

	private final MenuConfig config;
	private final char contentSymbol;
	private final List<Integer> contentSlots;
	private final ItemSpec clean;
	private final ItemSpec detected;

	public MenuFile(Plugin plugin, String fileName) {
		ConfigFile file = new ConfigFile(plugin, fileName);
		YamlConfiguration yaml = file.load(true, "items").yaml();

		this.config = MenuConfig.load(yaml, "menu.layout", plugin.getLogger());

		String symbol = yaml.getString("menu.content-symbol", "p");
		// Only the first character counts, so "player" yields 'p'; a missing or empty value also
		// falls back to 'p'.
		this.contentSymbol = symbol == null || symbol.isEmpty() ? 'p' : symbol.charAt(0);
		// Kept in the order slotsOf returns them, which is the order ClientsMenu fills heads into.
		this.contentSlots = List.copyOf(config.layout().slotsOf(contentSymbol));

		this.clean = head(yaml, "heads.clean", plugin);
		this.detected = head(yaml, "heads.detected", plugin);

		// Not fatal: ClientsMenu still works with one session per page but has nowhere to draw
		// heads.
		if (contentSlots.isEmpty()) {
			plugin.getLogger().warning(fileName + ": the layout has no '" + contentSymbol
				+ "' slots, so the menu shows no players. Put the content symbol in the layout.");
		}

		// Then every filler cell of the layout counts as a content slot.
		if (contentSymbol == config.fillerSymbol()) {
			plugin.getLogger().warning(fileName + ": menu.content-symbol is the same character as menu.filler-symbol,"
				+ " so the whole background is player space.");
		}
	}

	private static ItemSpec head(YamlConfiguration yaml, String path, Plugin plugin) {
		ConfigurationSection section = yaml.getConfigurationSection(path);
		if (section == null) {
			// a missing section falls back to a plain head
			plugin.getLogger().warning("menu-clients.yml: `" + path + "` is missing - those players are"
				+ " drawn as a plain head.");
			// The fallback uses the same placeholders the menu fills in, player, brand and mods,
			// so it still shows each client's details.
			YamlConfiguration fallback = new YamlConfiguration();
			fallback.set("material", "PLAYER_HEAD");
			fallback.set("name", "&f%player%");
			fallback.set("lore", List.of("&7%brand%", "&7%mods%"));
			return ItemSpec.from(fallback, path, plugin.getLogger());
		}
		return ItemSpec.from(section, path, plugin.getLogger());
	}

	public MenuConfig config() {
		return config;
	}

	public List<Integer> contentSlots() {
		return contentSlots;
	}

	String title() {
		return config.title();
	}

	int rows() {
		return config.rows();
	}

	char contentSymbol() {
		return contentSymbol;
	}

	ItemSpec clean() {
		return clean;
	}

	ItemSpec detected() {
		return detected;
	}
}
