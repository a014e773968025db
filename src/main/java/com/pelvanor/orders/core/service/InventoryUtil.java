/*
 * Counts, takes and measures room for plain items in a player's storage slots. Plain means the
 * material with no item meta, so named or otherwise changed items are never counted or taken.
 */
package com.pelvanor.orders.core.service;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class InventoryUtil {

    private InventoryUtil() {}

    /** How many plain items of the material there are. */
    public static int countPlain(PlayerInventory inv, Material material) {
        int count = 0;
        for (ItemStack item : inv.getStorageContents()) {
            if (isPlain(item, material)) count += item.getAmount();
        }
        return count;
    }

    /** Takes up to amount plain items; returns how many were taken. */
    public static int removePlain(PlayerInventory inv, Material material, int amount) {
        ItemStack[] contents = inv.getStorageContents();
        int taken = 0;
        for (int slot = 0; slot < contents.length && taken < amount; slot++) {
            ItemStack item = contents[slot];
            if (!isPlain(item, material)) continue;
            int take = Math.min(item.getAmount(), amount - taken);
            taken += take;
            if (take == item.getAmount()) {
                inv.setItem(slot, null);
            } else {
                item.setAmount(item.getAmount() - take);
                inv.setItem(slot, item);
            }
        }
        return taken;
    }

    /** How many more would fit: room in plain stacks of it plus empty slots at the max stack size. */
    public static int freeSpaceFor(PlayerInventory inv, Material material) {
        int max = material.getMaxStackSize();
        int space = 0;
        for (ItemStack item : inv.getStorageContents()) {
            if (item == null || item.getType() == Material.AIR) space += max;
            else if (isPlain(item, material)) space += Math.max(0, max - item.getAmount());
        }
        return space;
    }

    private static boolean isPlain(ItemStack item, Material material) {
        return item != null && item.getType() == material && !item.hasItemMeta();
    }
}
