/* Stand-in of PlaceholderAPI's PlaceholderExpansion: the members that an expansion overrides or calls. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays through PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value of %identifier_params%, or null for an unknown placeholder. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi
                && papi.register(this);
    }
}
