package net.beltaza.moddetector.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Plugin lookups for the optional-integration checks.
 */
public final class SKLookup {

    /**
     * Static helpers only; no instances.
     */
    private SKLookup() {
    }

    /**
     * The plugin of that name as the plugin manager knows it, else {@code null}.
     */
    public static Plugin find(String name) {
        // A plugin that is loaded but disabled is returned as well; check isEnabled() where that
        // matters.
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
