/* Stand-in of the server API's PlayerChannelEvent: a client registered or dropped a plug-in channel. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public abstract class PlayerChannelEvent extends PlayerEvent {

    private final String channel;

    protected PlayerChannelEvent(Player player, String channel) {
        super(player);
        this.channel = channel;
    }

    public final String getChannel() {
        return channel;
    }
}
