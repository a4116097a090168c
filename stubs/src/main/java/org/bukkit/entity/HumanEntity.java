/* Stand-in of the server API's HumanEntity: the inventory a player looks at. */
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends Entity {

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    InventoryView getOpenInventory();
}
