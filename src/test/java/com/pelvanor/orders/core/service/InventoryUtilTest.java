/*
 * Builds one inventory with a named log stack, two plain log stacks and stone, then checks
 * counting, taking across stacks, and free space for two materials with different stack sizes.
 */
package com.pelvanor.orders.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Only plain items of the material are counted, taken and stacked onto; a named one never is. */
class InventoryUtilTest {

    @Test
    void namedItemsAreLeftAloneAndFreeSpaceCountsRoomAndEmptySlots() {
        PlayerInventory inv = new PlayerInventory();
        ItemStack named = new ItemStack(Material.OAK_LOG, 64);
        ItemMeta meta = named.getItemMeta();
        meta.displayName(Component.text("Heirloom"));
        named.setItemMeta(meta);
        inv.setItem(0, named);
        inv.setItem(1, new ItemStack(Material.OAK_LOG, 40));
        inv.setItem(2, new ItemStack(Material.OAK_LOG, 30));
        inv.setItem(3, new ItemStack(Material.STONE, 64));

        // 40 + 30 plain logs; the named 64 are left out.
        assertEquals(70, InventoryUtil.countPlain(inv, Material.OAK_LOG));
        // Taking 50 empties slot 1's 40, which clears it, then takes 10 of slot 2's 30.
        assertEquals(50, InventoryUtil.removePlain(inv, Material.OAK_LOG, 50));
        assertEquals(null, inv.getItem(1));
        assertEquals(20, inv.getItem(2).getAmount());
        // Only 20 plain logs are left, so asking for 64 takes 20.
        assertEquals(20, InventoryUtil.removePlain(inv, Material.OAK_LOG, 64));
        assertEquals(64, inv.getItem(0).getAmount());
        inv.setItem(2, new ItemStack(Material.OAK_LOG, 20));
        // Slot 2 has 64 − 20 = 44 room, the named and stone stacks add none, and 33 empty slots
        // hold 64 each.
        assertEquals(44 + 33 * 64, InventoryUtil.freeSpaceFor(inv, Material.OAK_LOG));
        // The log stack gives no room for pearls; the 33 empty slots hold 16 each.
        assertEquals(33 * 16, InventoryUtil.freeSpaceFor(inv, Material.ENDER_PEARL));
    }
}
