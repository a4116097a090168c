/*
 * Exposes per-player detection results to PlaceholderAPI under the identifier skmoddetector by
 * forwarding every request to the plugin's placeholder method, so values come from its session
 * cache. persist keeps the expansion registered across PlaceholderAPI reloads.
 */
package net.beltaza.moddetector;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Placeholders under the identifier {@code skmoddetector}. Registered only when
 * PlaceholderAPI is present.
 */
final class ModDetectorPlaceholders extends PlaceholderExpansion {

    private final ModDetectorPlugin plugin;

    private ModDetectorPlaceholders(ModDetectorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns PlaceholderAPI's answer, so false means the expansion was refused, which the caller
     * logs as a warning.
     */
    static boolean register(ModDetectorPlugin plugin) {
        return new ModDetectorPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skmoddetector";
    }

    @Override
    public String getAuthor() {
        return "Example Author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Gives an empty string until the player has a checked session, and null for unknown
        // params.
        return plugin.placeholder(player, params);
    }
}
