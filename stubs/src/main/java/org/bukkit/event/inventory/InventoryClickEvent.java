/* Stand-in for the Paper API: a click in an open inventory view. */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends Event {

    private final Inventory top;
    private final int rawSlot;
    private final boolean shiftClick;
    private boolean cancelled;

    public InventoryClickEvent(Inventory top, int rawSlot, boolean shiftClick) {
        this.top = top;
        this.rawSlot = rawSlot;
        this.shiftClick = shiftClick;
    }

    /** The top inventory of the view. */
    public Inventory getInventory() { return top; }

    /** The slot across the whole view: below the top inventory's size it is in the top one. */
    public int getRawSlot() { return rawSlot; }

    public boolean isShiftClick() { return shiftClick; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
