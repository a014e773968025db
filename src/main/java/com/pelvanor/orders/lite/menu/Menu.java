/*
 * Base for chest views: each menu creates its own inventory with itself as holder, so code
 * handling an inventory can get back to the menu through getHolder. Subclasses draw in render and
 * react in onClick, and open always renders before showing.
 */
package com.pelvanor.orders.lite.menu;

import com.pelvanor.orders.lite.OrdersLitePlugin;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Base class for chest-menu views. The menu is the holder of its own inventory; subclasses
 * fill the slots in {@link #render()} and react to clicks in {@link #onClick}.
 */
public abstract class Menu implements InventoryHolder {

    protected final OrdersLitePlugin plugin;
    protected final Player viewer;
    private final Inventory inventory;

    protected Menu(OrdersLitePlugin plugin, Player viewer, int rows, Component title) {
        this.plugin = plugin;
        this.viewer = viewer;
        // The size is rows times nine, so 3, 5 and 6 rows give 27, 45 and 54 slots.
        this.inventory = Bukkit.createInventory(this, rows * 9, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Rebuild the inventory contents from current state. */
    protected abstract void render();

    /** Handle a click on this menu's inventory. */
    protected abstract void onClick(int slot, InventoryClickEvent event);

    public void open() {
        // Rendering first means the player never sees the inventory before it is filled.
        render();
        viewer.openInventory(inventory);
    }

    protected void set(int slot, ItemStack item) {
        inventory.setItem(slot, item);
    }

    /** Fill empty slots in a range with a filler pane. */
    protected void fillEmpty(int fromSlot, int toSlot) {
        // One filler with a blank name is built per call and used for every gap in the range.
        ItemStack filler = button(Material.GRAY_STAINED_GLASS_PANE, Component.text(" "), List.of());
        for (int i = fromSlot; i <= toSlot; i++) {
            // Only null slots are filled, so buttons placed earlier in render are kept, and the
            // range includes both ends.
            if (inventory.getItem(i) == null) inventory.setItem(i, filler);
        }
    }

    protected static ItemStack button(Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta can return null, as for AIR, and in that case the plain item is returned
        // without a name or lore.
        if (meta != null) {
            meta.displayName(name);
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
