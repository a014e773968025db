/*
 * Hands clicks in a menu to the menu. Any click while a menu is the top inventory is cancelled, so
 * no item moves; only a click inside the menu itself reaches its onClick.
 */
package com.pelvanor.orders.lite.menu;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public final class MenuListener implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getInventory();
        if (!(top.getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        // Clicks outside the window have a negative raw slot, and slots past the top belong to the
        // player's own inventory.
        if (event.getRawSlot() >= 0 && event.getRawSlot() < top.getSize()) menu.onClick(event.getRawSlot(), event);
    }
}
