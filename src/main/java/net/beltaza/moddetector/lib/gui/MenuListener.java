/*
 * A Bukkit listener that keeps one plugin's menus locked. For any click or drag whose inventory
 * has a Menu holder provided by this listener's plugin, it cancels the event, plays menu-click for
 * clicks inside the menu, and passes clicks on to the menu. Sounds are kept per plugin in a static
 * map, so useSounds can replace them on reload while the same listener stays registered.
 */
package net.beltaza.moddetector.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.moddetector.lib.sound.Sounds;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Keeps items in the plugin's menus: every click and drag there is cancelled, and clicks go to the menu.
 */
public final class MenuListener implements Listener {

    /** The sounds of each plugin, replaced on reload. */
    private static final Map<Plugin, Sounds> SOUNDS = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /** The sounds whose {@code menu-click} plays on clicks in the plugin's menus. */
    public static void useSounds(Plugin plugin, Sounds sounds) {
        SOUNDS.put(plugin, sounds);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // getInventory is the view's top inventory, so clicks in the viewer's own inventory below
        // a menu are caught and cancelled too.
        Menu menu = menuOf(event.getInventory());
        if (menu == null) {
            return;
        }
        // Cancelled before the menu's handler runs, so onClick always receives an already
        // cancelled event.
        event.setCancelled(true);
        Sounds sounds = SOUNDS.get(plugin);
        if (sounds != null && menu.clickedTopInventory(event) && event.getWhoClicked() instanceof Player player) {
            sounds.play(player, "menu-click");
        }
        menu.onClick(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (menuOf(event.getInventory()) != null) {
            event.setCancelled(true);
        }
    }

    /** The menu of this plugin behind the inventory, else null. */
    private Menu menuOf(Inventory inventory) {
        return inventory.getHolder() instanceof Menu menu && menu.isOwnedBy(plugin) ? menu : null;
    }
}
