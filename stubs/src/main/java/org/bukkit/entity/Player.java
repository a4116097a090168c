/* Stand-in of the server API's Player (Paper flavour): the members that plug-ins call. */
package org.bukkit.entity;

import java.util.Set;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {

    /** Paper: the brand the client sent, null when it sent none. */
    String getClientBrandName();

    Set<String> getListeningPluginChannels();

    void kickPlayer(String message);

    void playSound(Entity entity, String sound, float volume, float pitch);

    Spigot spigot();

    /** The chat-component side of a player. */
    class Spigot {

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported by this player");
        }
    }
}
