/*
 * Shows a three-row prompt with a decline button, the question on paper and an accept button, and
 * runs one of the two callbacks depending on which button is clicked.
 */
package com.pelvanor.orders.lite.menu;

import com.pelvanor.orders.lite.OrdersLitePlugin;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** Yes/No confirmation prompt; runs a callback on accept, a different one on decline. */
public final class ConfirmMenu extends Menu {

    private final Component question;
    private final Runnable onYes;
    private final Runnable onNo;

    public ConfirmMenu(OrdersLitePlugin plugin, Player viewer, Component question,
                       Runnable onYes, Runnable onNo) {
        super(plugin, viewer, 3, plugin.messages().get("menu.confirm.title"));
        this.question = question;
        this.onYes = onYes;
        this.onNo = onNo;
    }

    /**
     * Slots 11, 13 and 15 sit in the middle row, and fillEmpty pads the other 24 slots of the
     * 27-slot inventory.
     */
    @Override
    protected void render() {
        set(11, button(Material.RED_CONCRETE, plugin.messages().item("menu.confirm.decline"), List.of()));
        set(13, button(Material.PAPER, question, List.of()));
        set(15, button(Material.LIME_CONCRETE, plugin.messages().item("menu.confirm.accept"), List.of()));
        fillEmpty(0, 26);
    }

    /**
     * Only slots 15 and 11 act; the menu neither closes nor reopens itself, so that is left to the
     * callbacks.
     */
    @Override
    protected void onClick(int slot, InventoryClickEvent event) {
        if (slot == 15) onYes.run();
        else if (slot == 11) onNo.run();
    }
}
