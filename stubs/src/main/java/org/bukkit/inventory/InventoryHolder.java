/* Stand-in for the Paper API: whatever owns an inventory. */
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
