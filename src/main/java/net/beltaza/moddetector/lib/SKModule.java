package net.beltaza.moddetector.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Machinery shared by the plugins built on this library.
 */
public abstract class SKModule extends JavaPlugin {

    /**
     * Disables this plugin through the plugin manager.
     */
    protected final void disableSelf() {
        // Goes through the plugin manager, so this plugin's onDisable runs as on any other
        // disable.
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Whether {@code command} exists and was registered by this plugin.
     */
    protected final boolean owns(PluginCommand command) {
        // A null command, as getCommand returns for one not declared in plugin.yml, counts as not
        // owned.
        return command != null && this.equals(command.getPlugin());
    }
}
