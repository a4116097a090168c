/*
 * Turns one configured menu item into item stacks. from reads the material, name and lore of a
 * section once, and an unknown material becomes stone. build then makes a fresh stack on every
 * call, filling %key% placeholders from the given map before colouring. A spec never changes after
 * from, so one spec can be built many times with different values.
 */
package net.beltaza.moddetector.lib.gui;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.moddetector.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One menu item as a file describes it: material, name and lore, with placeholders filled on build.
 */
public final class ItemSpec {

    /** What an unknown material becomes. */
    private static final Material FALLBACK = Material.STONE;

    private final Material material;
    private final String name;
    private final List<String> lore;

    private ItemSpec(Material material, String name, List<String> lore) {
        this.material = material;
        this.name = name;
        this.lore = lore;
    }

    /**
     * Reads the item from its section; path only names it in warnings.
     */
    public static ItemSpec from(ConfigurationSection section, String path, Logger log) {
        // A missing material key yields the fallback's own name, so the warning below is reached
        // only by a value that matchMaterial rejects.
        String type = section.getString("material", FALLBACK.name());
        Material material = type == null ? null : Material.matchMaterial(type);
        if (material == null) {
            log.warning(path + ".material '" + type + "' is not a known material - using " + FALLBACK + ".");
            material = FALLBACK;
        }
        // The lore is copied, so later changes to the section never reach the spec; a missing name
        // stays null, and build then keeps the stack's default name.
        return new ItemSpec(material, section.getString("name"), List.copyOf(section.getStringList("lore")));
    }

    /** The item with name and lore filled from the values and coloured. */
    public ItemStack build(Map<String, String> values) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (name != null) {
                meta.setDisplayName(Text.chat(Text.apply(name, values)));
            }
            if (!lore.isEmpty()) {
                // Placeholders are filled before colouring, so a value that carries &-codes shows
                // in colour too.
                meta.setLore(lore.stream().map(line -> Text.chat(Text.apply(line, values))).toList());
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
