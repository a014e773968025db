/*
 * Implements ItemAccess on the live inventories of online players. An offline player counts as
 * having no items and no space, and a give to them reports the whole amount as not given.
 * Counting, removing and space checks go through InventoryUtil; giving first splits the amount
 * into stacks.
 */
package com.pelvanor.orders.core.service;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Item access over online players' inventories. */
public final class BukkitItemAccess implements ItemAccess {

    @Override
    public int countPlain(UUID playerId, Material material) {
        Player p = Bukkit.getPlayer(playerId);
        return p == null ? 0 : InventoryUtil.countPlain(p.getInventory(), material);
    }

    @Override
    public int removePlain(UUID playerId, Material material, int amount) {
        Player p = Bukkit.getPlayer(playerId);
        return p == null ? 0 : InventoryUtil.removePlain(p.getInventory(), material, amount);
    }

    @Override
    public int freeSpace(UUID playerId, Material material) {
        Player p = Bukkit.getPlayer(playerId);
        return p == null ? 0 : InventoryUtil.freeSpaceFor(p.getInventory(), material);
    }

    @Override
    public int give(UUID playerId, Material material, int amount) {
        Player p = Bukkit.getPlayer(playerId);
        // Reporting the whole amount as not given lets the caller store it again.
        if (p == null) return amount;
        // addItem returns the leftovers that did not fit; their amounts are added up into the
        // count not given.
        return p.getInventory().addItem(stacks(material, amount)).values().stream()
                .mapToInt(ItemStack::getAmount).sum();
    }

    @Override
    public void giveOrDrop(UUID playerId, Material material, int amount) {
        Player p = Bukkit.getPlayer(playerId);
        // Does nothing for an offline player.
        if (p == null) return;
        // Leftovers that do not fit are dropped at the player's location.
        p.getInventory().addItem(stacks(material, amount)).values()
                .forEach(left -> p.getWorld().dropItem(p.getLocation(), left));
    }

    /** Split into stacks no larger than the material's maximum stack size. */
    private static ItemStack[] stacks(Material material, int amount) {
        // For example, 100 of a material that stacks to 64 becomes stacks of 64 and 36; a zero or
        // negative amount gives an empty array.
        int max = material.getMaxStackSize();
        List<ItemStack> list = new ArrayList<>();
        while (amount > 0) {
            int n = Math.min(max, amount);
            list.add(new ItemStack(material, n));
            amount -= n;
        }
        return list.toArray(new ItemStack[0]);
    }
}
