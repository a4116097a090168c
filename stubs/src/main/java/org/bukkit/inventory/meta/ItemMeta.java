/* Stand-in of the server API's ItemMeta (an interface there, a plain class here): name, lore and flags. */
package org.bukkit.inventory.meta;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;

public class ItemMeta {

    private String displayName;
    private List<String> lore;
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public List<String> getLore() {
        return lore;
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }
}
