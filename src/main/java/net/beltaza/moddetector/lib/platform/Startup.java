/*
 * Writes a single info line made of the plugin's name, the version from its descriptor, and the
 * word enabled.
 */
package net.beltaza.moddetector.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * The startup line of the plugins built on this library.
 */
public final class Startup {

    /**
     * Static helpers only; no instances.
     */
    private Startup() {
    }

    /** Logs that the plugin started, with its version. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " enabled.");
    }
}
