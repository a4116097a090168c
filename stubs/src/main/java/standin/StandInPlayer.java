/*
 * Stand-in server's player: one connection of a client, with its brand, channels, permissions and open
 * inventory. What it receives (messages, clickable messages, sounds, a kick, inventories) is printed.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.player.PlayerUnregisterChannelEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final String brand;
    private final Set<String> channels = new CopyOnWriteArraySet<>();
    private final StandInInventory crafting = new StandInInventory(null, 5, "Crafting");
    private volatile StandInInventory open;
    volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, String brand, List<String> channels) {
        this.server = server;
        this.name = name;
        // An offline-mode UUID: the same name gets the same UUID on every join.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.brand = brand;
        this.channels.addAll(channels);
    }

    // --- what the client does ------------------------------------------------------

    /** Sends minecraft:brand as clients do: a VarInt length, then the UTF-8 bytes. */
    public void sendBrand(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int length = bytes.length;
        while ((length & ~0x7F) != 0) {
            payload.write((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        payload.write(length);
        payload.writeBytes(bytes);
        server.pluginMessage(this, "minecraft:brand", payload.toByteArray());
    }

    public void register(String channel) {
        // The event fires even for a channel already registered; CraftBukkit fires
        // PlayerRegisterChannelEvent only when the channel is newly added.
        channels.add(channel);
        server.callEvent(new PlayerRegisterChannelEvent(this, channel));
    }

    public void unregister(String channel) {
        // Likewise fires even for a channel not registered, unlike CraftBukkit.
        channels.remove(channel);
        server.callEvent(new PlayerUnregisterChannelEvent(this, channel));
    }

    /** Clicks a raw slot of the open inventory; it is printed again once the next tick has run. */
    public void click(int rawSlot) {
        StandInInventory inventory = open;
        if (inventory == null) {
            throw new IllegalStateException(name + " has no inventory open");
        }
        // Only the event is fired: unlike a real server, an uncancelled click moves no item.
        server.callEvent(new InventoryClickEvent(view(inventory), this, rawSlot));
        server.ticks().later(null, () -> {
            if (open == inventory) {
                server.printInventory(name, inventory);
            }
        }, 1);
    }

    // --- Player ------------------------------------------------------------------------

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public String getClientBrandName() {
        // The brand given at join; a later sendBrand leaves it unchanged, while Paper reports the
        // brand the client sent.
        return brand;
    }

    @Override
    public Set<String> getListeningPluginChannels() {
        return Set.copyOf(channels);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(name, node);
    }

    @Override
    public boolean isPermissionSet(String node) {
        return server.explicitPermission(name, node) != null;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + StandInServer.plain(message));
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                StringBuilder line = new StringBuilder("[to " + name + "] "
                        + StandInServer.plain(BaseComponent.toLegacyText(components)));
                for (BaseComponent component : components) {
                    if (component.getClickEvent() != null) {
                        line.append(" [click: ").append(component.getClickEvent().getValue()).append(']');
                    }
                    if (component.getHoverEvent() != null) {
                        for (Content content : component.getHoverEvent().getContents()) {
                            Object value = content instanceof Text text ? text.getValue() : content;
                            String hover = value instanceof BaseComponent[] parts ? BaseComponent.toLegacyText(parts)
                                    : String.valueOf(value);
                            line.append(" [hover: ").append(StandInServer.plain(hover).replace("\n", " / ")).append(']');
                        }
                    }
                }
                server.print(line.toString());
            }
        };
    }

    @Override
    public void playSound(Entity entity, String sound, float volume, float pitch) {
        server.print("[sound " + name + "] " + sound + " " + volume + " " + pitch);
    }

    @Override
    public void kickPlayer(String message) {
        // No PlayerKickEvent is fired here, unlike a real server; the player just quits.
        server.print("[kick " + name + "] " + StandInServer.plain(message));
        server.quit(this);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired and the previous inventory is not closed first, unlike a
        // real server.
        open = (StandInInventory) inventory;
        server.printInventory(name, open);
        return view(open);
    }

    @Override
    public void closeInventory() {
        // No InventoryCloseEvent is fired here, unlike a real server.
        open = null;
    }

    @Override
    public InventoryView getOpenInventory() {
        StandInInventory inventory = open;
        return view(inventory == null ? crafting : inventory);
    }

    /** Tasks for this player's own thread; none are taken once he has left. */
    @Override
    public EntityScheduler getScheduler() {
        return (plugin, run, retired, delay) -> {
            if (!online) {
                return false;
            }
            server.ticks().later(plugin, () -> {
                if (online) {
                    run.run();
                } else if (retired != null) {
                    retired.run();
                }
            }, delay);
            return true;
        };
    }

    private static InventoryView view(Inventory top) {
        return () -> top;
    }
}
