/*
 * Lists active orders from the order service in the chosen sort, 45 per page. Each icon shows the
 * buyer, remaining and total amounts, price, time left and a progress bar. Clicking an order opens
 * FillMenu with the current sort and page so its back button returns here. The bottom row pages,
 * toggles the sort, starts a new order or opens the viewer's own orders. Every navigation builds a
 * new MarketMenu rather than changing this one.
 */
package com.pelvanor.orders.lite.menu;

import com.pelvanor.orders.core.economy.EconomyBridge;
import com.pelvanor.orders.core.model.Order;
import com.pelvanor.orders.core.service.OrderService;
import com.pelvanor.orders.lite.Format;
import com.pelvanor.orders.lite.OrdersLitePlugin;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The supply board at a glance: all active orders paginated, newest first or by price. Clicking an
 * order opens delivery.
 */
public final class MarketMenu extends Menu {

    private static final int PAGE_SIZE = 45; // 5 rows, bottom row reserved for controls

    private final OrderService.Sort sort;
    private final int page;
    /**
     * The slice of orders rendered on this page, kept so onClick maps slot i to the order drawn
     * there.
     */
    private List<Order> shown = List.of();
    /** Whether render drew the next arrow in slot 53. */
    private boolean hasNext;

    public MarketMenu(OrdersLitePlugin plugin, Player viewer, OrderService.Sort sort, int page) {
        super(plugin, viewer, 6, plugin.messages().get("menu.market.title"));
        this.sort = sort;
        this.page = Math.max(0, page);
    }

    @Override
    protected void render() {
        getInventory().clear();
        List<Order> all = plugin.orders().activeOrders(sort);
        int from = page * PAGE_SIZE;
        // With 50 orders on page 1, from is 45 and slots 0 to 4 show orders 45 to 49.
        shown = from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + PAGE_SIZE));

        // One timestamp serves the whole page, so every time-left value is measured from the same
        // instant.
        long now = System.currentTimeMillis();
        EconomyBridge eco = plugin.orders().economy();
        for (int i = 0; i < shown.size(); i++) {
            Order o = shown.get(i);
            ItemStack icon = new ItemStack(o.material());
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                meta.displayName(plugin.messages().item("menu.market.order-name",
                        "item", Format.itemName(o.material())));
                meta.lore(plugin.messages().itemLore("menu.market.order-lore",
                        "buyer", o.buyerName(),
                        "remaining", String.valueOf(o.amountRemaining()),
                        "total", String.valueOf(o.amountTotal()),
                        "price", eco.format(o.pricePerItem()),
                        "time", Format.timeLeft(o.expiresAt() - now),
                        "progress", Format.progressBar(o)));
                icon.setItemMeta(meta);
            }
            set(i, icon);
        }

        // This also covers a page past the end, which shows no orders even when other orders
        // exist.
        if (shown.isEmpty()) {
            set(22, button(Material.BARRIER, plugin.messages().item("menu.market.empty"), List.of()));
        }

        if (page > 0) set(45, button(Material.ARROW, plugin.messages().item("menu.common.previous"), List.of()));
        set(47, button(Material.HOPPER, plugin.messages().item("menu.market.sort",
                "sort", plugin.messages().raw(sort == OrderService.Sort.NEWEST
                        ? "menu.market.sort-newest" : "menu.market.sort-price")), List.of()));
        set(49, button(Material.EMERALD, plugin.messages().item("menu.market.new-order"),
                plugin.messages().itemLore("menu.market.new-order-lore")));
        set(51, button(Material.CHEST, plugin.messages().item("menu.market.my-orders"), List.of()));
        hasNext = from + PAGE_SIZE < all.size();
        if (hasNext) set(53, button(Material.ARROW, plugin.messages().item("menu.common.next"), List.of()));

        fillEmpty(45, 53);
    }

    @Override
    protected void onClick(int slot, InventoryClickEvent event) {
        if (slot < PAGE_SIZE) {
            // Only the id is passed on, and FillMenu looks the order up again, so an order that
            // ended meanwhile shows as gone there.
            if (slot < shown.size()) {
                new FillMenu(plugin, viewer, shown.get(slot).id(), sort, page).open();
            }
            return;
        }
        switch (slot) {
            case 45 -> { if (page > 0) new MarketMenu(plugin, viewer, sort, page - 1).open(); }
            case 53 -> { if (hasNext) new MarketMenu(plugin, viewer, sort, page + 1).open(); }
            // Switching flips between newest and highest price and restarts at page 0, since the
            // old page index would point into a differently ordered list.
            case 47 -> new MarketMenu(plugin, viewer,
                    sort == OrderService.Sort.NEWEST ? OrderService.Sort.HIGHEST_PRICE : OrderService.Sort.NEWEST,
                    0).open();
            case 49 -> {
                // Creating an order is gated by this permission; without it the item picker is not
                // opened.
                if (viewer.hasPermission("supplyboard.create")) {
                    new ItemPickMenu(plugin, viewer, 0).open();
                } else {
                    plugin.messages().send(viewer, "command.no-permission");
                }
            }
            case 51 -> new MyOrdersMenu(plugin, viewer).open();
            default -> { /* ignore */ }
        }
    }
}
