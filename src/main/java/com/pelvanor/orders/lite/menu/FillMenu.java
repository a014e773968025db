/*
 * Shows one active order looked up by id, counts how many plain matching items the viewer carries,
 * and offers to deliver one stack or everything that fits. Each render re-reads the order, so
 * fills by others or a removed order are reflected, and a missing order shows a notice instead of
 * the buttons. deliver checks the permission and the order again, then calls fill with an actor
 * for the viewer. The sort and page it was opened from are kept only to rebuild the market view on
 * back.
 */
package com.pelvanor.orders.lite.menu;

import com.pelvanor.orders.core.economy.EconomyBridge;
import com.pelvanor.orders.core.model.Actor;
import com.pelvanor.orders.core.model.Order;
import com.pelvanor.orders.core.service.InventoryUtil;
import com.pelvanor.orders.core.service.Money;
import com.pelvanor.orders.core.service.OrderService;
import com.pelvanor.orders.core.service.Result;
import com.pelvanor.orders.lite.Format;
import com.pelvanor.orders.lite.OrdersLitePlugin;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Delivery screen for a single order: shows what the viewer carries and offers
 * delivering one stack or as much as possible; the back button returns to the market.
 */
public final class FillMenu extends Menu {

    /**
     * Only the id is stored, never the Order, so every render and delivery works from a fresh
     * lookup.
     */
    private final long orderId;
    private final OrderService.Sort backSort;
    private final int backPage;

    public FillMenu(OrdersLitePlugin plugin, Player viewer, long orderId,
                    OrderService.Sort backSort, int backPage) {
        super(plugin, viewer, 6, plugin.messages().get("menu.fill.title"));
        this.orderId = orderId;
        this.backSort = backSort;
        this.backPage = backPage;
    }

    @Override
    protected void render() {
        getInventory().clear();
        Order o = plugin.orders().activeOrder(orderId);
        EconomyBridge eco = plugin.orders().economy();

        if (o == null) {
            set(13, button(Material.BARRIER, plugin.messages().item("menu.fill.gone"), List.of()));
        } else {
            int have = InventoryUtil.countPlain(viewer.getInventory(), o.material());
            // Carrying 100 items for an order needing 70, with a stack size of 64, gives
            // canDeliver 70 and stack 64. Carrying 10 gives 10 for both.
            int canDeliver = Math.min(have, o.amountRemaining());
            int stack = Math.min(o.material().getMaxStackSize(), canDeliver);

            ItemStack icon = new ItemStack(o.material());
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                meta.displayName(plugin.messages().item("menu.market.order-name",
                        "item", Format.itemName(o.material())));
                meta.lore(plugin.messages().itemLore("menu.fill.info",
                        "remaining", String.valueOf(o.amountRemaining()),
                        "price", eco.format(o.pricePerItem()),
                        "have", String.valueOf(have),
                        "buyer", o.buyerName()));
                icon.setItemMeta(meta);
            }
            set(13, icon);

            set(29, button(Material.LIME_DYE,
                    plugin.messages().item("menu.fill.deliver-stack", "amount", String.valueOf(stack)),
                    plugin.messages().itemLore("menu.fill.receive",
                            "money", eco.format(Money.total(stack, o.pricePerItem())))));
            set(33, button(Material.LIME_CONCRETE,
                    plugin.messages().item("menu.fill.deliver-all", "amount", String.valueOf(canDeliver)),
                    plugin.messages().itemLore("menu.fill.receive",
                            "money", eco.format(Money.total(canDeliver, o.pricePerItem())))));
        }

        set(45, button(Material.ARROW, plugin.messages().item("menu.common.back"), List.of()));
        // Only the bottom row is padded, and the upper rows stay empty around the order and its
        // two buttons.
        fillEmpty(45, 53);
    }

    @Override
    protected void onClick(int slot, InventoryClickEvent event) {
        switch (slot) {
            // These act even when the order is gone and their slots are empty; deliver then
            // reports that the order was not found.
            case 29 -> deliver(true);
            case 33 -> deliver(false);
            case 45 -> new MarketMenu(plugin, viewer, backSort, backPage).open();
            default -> { /* ignore */ }
        }
    }

    private void deliver(boolean oneStack) {
        // The permission is checked on each delivery click, not when the menu opens.
        if (!viewer.hasPermission("supplyboard.fill")) {
            plugin.messages().send(viewer, "command.no-permission");
            return;
        }
        Order o = plugin.orders().activeOrder(orderId);
        if (o == null) {
            plugin.messages().send(viewer, Result.ORDER_NOT_FOUND.messageKey());
            render();
            return;
        }
        // One stack requests the material's stack size. Deliver-all requests Integer.MAX_VALUE, so
        // this side sets no limit, and the amount actually moved comes back as delivered.
        int requested = oneStack ? o.material().getMaxStackSize() : Integer.MAX_VALUE;
        // The price and order are captured before the fill call, so the success message uses the
        // values seen at click time.
        double price = o.pricePerItem();
        plugin.orders().fill(new Actor(viewer.getUniqueId(), viewer.getName()), orderId, requested,
                (result, delivered) -> {
                    if (result == Result.SUCCESS) {
                        plugin.messages().send(viewer, "fill.success",
                                "amount", String.valueOf(delivered),
                                "item", Format.itemName(o.material()),
                                "money", plugin.orders().economy()
                                        .format(Money.total(delivered, price)));
                    } else {
                        plugin.messages().send(viewer, result.messageKey());
                    }
                    render();
                });
        // The menu is re-rendered right after the fill call and again inside the callback, so the
        // counts update when the result is reported.
        render();
    }
}
