/*
 * Closes the inventories of online players whose top inventory's holder passes a predicate, for
 * example every Menu when a plugin shuts down.
 */
package net.beltaza.moddetector.lib.gui;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Helpers over the menus that players have open.
 */
public final class Menus {

    /**
     * Static helpers only; no instances.
     */
    private Menus() {
    }

    /**
     * Closes right away - it runs in onDisable too, where nothing can be scheduled - every open
     * inventory whose holder matches.
     */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> which) {
        // The online players are copied first, so the loop walks a fixed list while inventories
        // are being closed.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            if (which.test(player.getOpenInventory().getTopInventory().getHolder())) {
                player.closeInventory();
            }
        }
    }
}
