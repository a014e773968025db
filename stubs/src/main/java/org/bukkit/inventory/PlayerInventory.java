/* Stand-in for the Paper API: a player's 36 storage slots and the held slot among them. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {

    private int heldSlot;

    public PlayerInventory() { super(null, 36, Component.text("Inventory")); }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    public void setHeldItemSlot(int slot) { this.heldSlot = slot; }
}
