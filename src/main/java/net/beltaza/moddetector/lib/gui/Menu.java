package net.beltaza.moddetector.lib.gui;

import net.beltaza.moddetector.lib.platform.Scheduler;
import net.beltaza.moddetector.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A chest menu for one viewer. Subclasses give the title, the rows, what to draw and what a click does;
 * {@link MenuListener} cancels every click and drag and hands the clicks on.
 */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    /** Fills {@link #getInventory()}. */
    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    /** Creates the inventory, draws it and shows it to the viewer. */
    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    /** Draws again in the open inventory; the title stays. */
    public void refresh() {
        draw();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** The item with the vanilla tooltip lines hidden. */
    protected ItemStack displayOnly(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Whether the click landed in this menu rather than in the viewer's own inventory. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return inventory != null && inventory.equals(event.getClickedInventory());
    }

    /** Runs the task on the viewer's thread, next tick - not inside the click. */
    protected void spaeter(Runnable task) {
        Scheduler.atEntity(JavaPlugin.getProvidingPlugin(getClass()), viewer, task);
    }

    /** Whether the plugin provides this menu's class. */
    public boolean isOwnedBy(Plugin plugin) {
        return JavaPlugin.getProvidingPlugin(getClass()) == plugin;
    }
}
