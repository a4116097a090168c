/* Stand-in of the server API's Messenger: who listens on which incoming plug-in channel. */
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/**
 * Only two methods of Bukkit's Messenger, which also has outgoing-channel and per-channel
 * unregister methods.
 */
public interface Messenger {

    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

    void unregisterIncomingPluginChannel(Plugin plugin);
}
