/* Stand-in of the server API's InventoryClickEvent: one click on a raw slot of a view. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot) {
        super(view, who);
        this.rawSlot = rawSlot;
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        int top = getView().getTopInventory().getSize();
        return rawSlot < top ? rawSlot : rawSlot - top;
    }

    /** The top inventory for its slots; the player's own inventory below it is not modelled (null). */
    public Inventory getClickedInventory() {
        return rawSlot >= 0 && rawSlot < getView().getTopInventory().getSize() ? getView().getTopInventory() : null;
    }
}
