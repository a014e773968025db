/* Stand-in for the Paper API: an online player. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

/**
 * Paper's Player also extends HumanEntity and other interfaces; this one does not.
 */
public interface Player extends CommandSender, OfflinePlayer {

    PlayerInventory getInventory();

    void openInventory(Inventory inventory);

    void closeInventory();

    World getWorld();

    Location getLocation();
}
