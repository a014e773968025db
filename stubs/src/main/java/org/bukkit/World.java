/* Stand-in for the Paper API: a world is only a place to drop items here. */
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface World {

    void dropItem(Location location, ItemStack item);
}
