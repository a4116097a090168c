/* Stand-in of the server API's PluginManager. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);
}
