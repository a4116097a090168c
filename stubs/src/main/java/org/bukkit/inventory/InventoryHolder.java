/* Stand-in of the server API's InventoryHolder. */
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
