/*
 * A chest menu for a single viewer, built on Bukkit's InventoryHolder. open decides once whether
 * PlaceholderAPI applies. show then creates the inventory with this menu as its holder, lets the
 * subclass draw into it and opens it. refresh redraws into the same inventory unless the resolved
 * title changed, in which case it shows a new one. After each draw, item names and lore that still
 * hold a % go to PlaceholderAPI for the viewer; MenuListener finds the menu through the holder and
 * forwards clicks to onClick.
 */
package net.beltaza.moddetector.lib.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import net.beltaza.moddetector.lib.platform.Scheduler;
import net.beltaza.moddetector.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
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
    /** The title the open inventory was created with. */
    private String shownTitle;
    /** Whether config.yml's menus.placeholderapi is on and PlaceholderAPI is enabled, read on open. */
    private boolean placeholderApi;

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
        Plugin plugin = JavaPlugin.getProvidingPlugin(getClass());
        Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        // config.yml is read from disk on every open, so a changed setting applies to the next
        // menu opened; an absent key counts as on, and a missing or disabled PlaceholderAPI always
        // means off.
        placeholderApi = papi != null && papi.isEnabled() && YamlConfiguration.loadConfiguration(
                new File(plugin.getDataFolder(), "config.yml")).getBoolean("menus.placeholderapi", true);
        // The title is resolved before show, because show stores the resolved form that refresh
        // later compares against.
        show(placeholders(title()));
    }

    /** Draws again in the open inventory; a changed title opens the menu anew, since an inventory keeps its title. */
    public void refresh() {
        String title = placeholders(title());
        // The comparison uses the resolved text, so a title that now reads page 2/2 instead of 1/2
        // differs and a new inventory is opened; an equal title only redraws the open one.
        if (!title.equals(shownTitle)) {
            show(title);
            return;
        }
        drawWithPlaceholders();
    }

    /** Creates the inventory with that title, draws it and shows it to the viewer. */
    private void show(String title) {
        // Stored uncoloured, the same form that refresh produces, so an unchanged title compares
        // equal.
        shownTitle = title;
        // Passing this as holder is what lets MenuListener and Menus recognise the inventory; the
        // size is rows times 9, so 3 rows give 27 slots.
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title));
        // Drawing happens before openInventory, so the viewer receives the inventory already
        // filled.
        drawWithPlaceholders();
        viewer.openInventory(inventory);
    }

    /** Draws, then hands each item name and lore line that still holds a % to PlaceholderAPI. */
    private void drawWithPlaceholders() {
        draw();
        if (!placeholderApi) {
            return;
        }
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            // Empty slots have no meta. Joining the name with the lore list's string form checks
            // both for a % at once; a null lore adds the word null, which holds no %.
            ItemMeta meta = item == null ? null : item.getItemMeta();
            // Items whose name and lore hold no % are left alone.
            if (meta == null || !(meta.getDisplayName() + meta.getLore()).contains("%")) {
                continue;
            }
            meta.setDisplayName(placeholders(meta.getDisplayName()));
            if (meta.getLore() != null) {
                List<String> lore = new ArrayList<>();
                meta.getLore().forEach(line -> lore.add(placeholders(line)));
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
            // The changed meta is set on the stack and the stack written back, so the slot shows
            // the filled text.
            inventory.setItem(slot, item);
        }
    }

    /** The text filled by PlaceholderAPI for the viewer when that is on and the text holds a %. */
    private String placeholders(String text) {
        return placeholderApi && text != null && text.indexOf('%') >= 0
                ? PlaceholderAPI.setPlaceholders(viewer, text) : text;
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
        // False before the first open, when no inventory exists yet.
        return inventory != null && inventory.equals(event.getClickedInventory());
    }

    /** Runs the task on the viewer's thread, next tick - not inside the click. */
    protected void spaeter(Runnable task) {
        // The plugin is found from the menu's class, and Scheduler.atEntity runs the task on the
        // viewer's region on Folia or on the main thread elsewhere.
        Scheduler.atEntity(JavaPlugin.getProvidingPlugin(getClass()), viewer, task);
    }

    /** Whether the plugin provides this menu's class. */
    public boolean isOwnedBy(Plugin plugin) {
        // Compared by identity, so each plugin's MenuListener handles only the menus whose classes
        // that plugin provides.
        return JavaPlugin.getProvidingPlugin(getClass()) == plugin;
    }
}
