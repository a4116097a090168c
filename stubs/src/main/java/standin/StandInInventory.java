/* Stand-in server's inventory: slots, the holder and the title it was created with. */
package standin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Only slots, holder and title; Bukkit's Inventory also has viewers, a type and a stack limit.
 */
final class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    final String title;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
