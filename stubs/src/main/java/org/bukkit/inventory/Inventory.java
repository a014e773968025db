/*
 * Stand-in for the Paper API: a fixed row of slots, empty slots being null. addItem fills plain
 * stacks of the same material first, then empty slots, and returns what did not fit by argument
 * index.
 */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public class Inventory {

    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }

    public int getSize() { return slots.length; }

    /** Stand-in only: the title the view shows. */
    public Component getTitle() { return title; }

    public ItemStack getItem(int slot) { return slots[slot]; }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    public void clear() { Arrays.fill(slots, null); }

    /** The slots that hold the owner's items (all of them for a chest). */
    public ItemStack[] getStorageContents() { return Arrays.copyOf(slots, storageSize()); }

    protected int storageSize() { return slots.length; }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack add = items[i];
            int remaining = add.getAmount();
            int max = add.getType().getMaxStackSize();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int s = 0; s < storageSize() && remaining > 0; s++) {
                    ItemStack here = slots[s];
                    if (pass == 0 && here != null && here.getType() == add.getType()
                            && !here.hasItemMeta() && !add.hasItemMeta() && here.getAmount() < max) {
                        int n = Math.min(remaining, max - here.getAmount());
                        here.setAmount(here.getAmount() + n);
                        remaining -= n;
                    } else if (pass == 1 && here == null) {
                        int n = Math.min(remaining, max);
                        ItemStack put = new ItemStack(add.getType(), n);
                        put.setItemMeta(add.hasItemMeta() ? add.getItemMeta() : null);
                        slots[s] = put;
                        remaining -= n;
                    }
                }
            }
            if (remaining > 0) left.put(i, new ItemStack(add.getType(), remaining));
        }
        return left;
    }
}
