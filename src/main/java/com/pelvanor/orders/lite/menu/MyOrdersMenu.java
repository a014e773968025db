/*
 * Builds a six-row inventory screen showing one owner's orders and pending collectables, both
 * fetched through the order service with callbacks. reload() requests the orders, then the
 * collectables, and only then marks the menu loaded and renders it; before that, render shows a
 * loading clock. Clicking an order opens a confirmation screen before it is cancelled. Clicking a
 * collectable collects it directly. After a cancel the screen is rebuilt as a new instance, and
 * after a collect it is reloaded in place, so the lists follow the service's current state.
 */
package com.pelvanor.orders.lite.menu;

import com.pelvanor.orders.core.economy.EconomyBridge;
import com.pelvanor.orders.core.model.Actor;
import com.pelvanor.orders.core.model.Collectable;
import com.pelvanor.orders.core.model.Order;
import com.pelvanor.orders.core.service.OrderService;
import com.pelvanor.orders.core.service.Result;
import com.pelvanor.orders.lite.Format;
import com.pelvanor.orders.lite.OrdersLitePlugin;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Lists a player's orders (up to 36 shown on the main pane) plus up to nine
 * pending collectables, with cancel/collect interactions.
 *
 * <p>Used both for the player's own view and — via the second constructor —
 * an admin's view of another player's orders. In the admin view the
 * collectables are shown without their collect lore and cannot be collected,
 * orders are cancelled with the admin flag set, and the back button simply
 * closes the inventory rather than returning to the market.</p>
 */
public final class MyOrdersMenu extends Menu {

    /**
     * Orders fill slots 0 to 35, and onClick treats every slot below this value as an order slot.
     */
    private static final int ORDER_SLOTS = 36;     // rows 0-3
    /**
     * Collectables take slots 36 to 44, which is why reload keeps at most nine of them; slot 45
     * holds the back button.
     */
    private static final int COLLECT_START = 36;   // row 4

    private final UUID ownerId;
    private final String ownerName;
    private final boolean adminView;
    /**
     * Both lists start empty so that render and onClick work before any data has arrived; the
     * reload callbacks replace them.
     */
    private List<Order> orders = List.of();
    private List<Collectable> collectables = List.of();
    /**
     * Set only inside the inner callback, so it becomes true only once both lists have been
     * assigned.
     */
    private boolean loaded;

    public MyOrdersMenu(OrdersLitePlugin plugin, Player viewer) {
        super(plugin, viewer, 6, plugin.messages().get("menu.my-orders.title"));
        this.ownerId = viewer.getUniqueId();
        this.ownerName = viewer.getName();
        this.adminView = false;
    }

    public MyOrdersMenu(OrdersLitePlugin plugin, Player admin, UUID ownerId, String ownerName) {
        super(plugin, admin, 6, plugin.messages().get("menu.my-orders.admin-title",
                "player", ownerName));
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.adminView = true;
    }

    @Override
    public void open() {
        super.open();
        // The reload callbacks call render once both lists arrive, so the loaded content replaces
        // whatever was drawn when the menu first opened.
        reload();
    }

    /** Re-enters this exact screen flavour after cancel/collect actions. */
    private void reopen() {
        if (adminView) {
            // A new instance is opened instead of re-rendering this one, so loaded starts false
            // again and both lists are fetched fresh.
            new MyOrdersMenu(plugin, viewer, ownerId, ownerName).open();
        } else {
            new MyOrdersMenu(plugin, viewer).open();
        }
    }

    private void reload() {
        plugin.orders().loadOrdersOf(ownerId, list -> {
            // For example, 50 loaded orders are cut to the first 36 by subList, which matches
            // slots 0 to 35.
            orders = list.size() > ORDER_SLOTS ? list.subList(0, ORDER_SLOTS) : list;
            // Collectables are requested only after the orders arrive, which chains the two loads
            // in that order.
            plugin.orders().loadCollectables(ownerId, c -> {
                collectables = c.size() > 9 ? c.subList(0, 9) : c;
                loaded = true;
                render();
            });
        });
    }

    @Override
    protected void render() {
        // Clearing first means icons from an earlier, longer list do not stay behind when the
        // lists shrink.
        getInventory().clear();
        if (!loaded) {
            set(22, button(Material.CLOCK, plugin.messages().item("menu.common.loading"), List.of()));
            return;
        }
        EconomyBridge eco = plugin.orders().economy();
        long now = System.currentTimeMillis();
        for (int i = 0; i < orders.size(); i++) {
            Order stored = orders.get(i);
            // The service's active copy is preferred because the loaded list can be stale, for
            // example its delivered count. When the service has no active copy, the stored
            // snapshot is shown.
            Order live = plugin.orders().activeOrder(stored.id());
            Order o = live != null ? live : stored;
            ItemStack icon = new ItemStack(o.material());
            ItemMeta meta = icon.getItemMeta();
            // Bukkit returns null meta for some materials, such as AIR, and then the icon is shown
            // without a name or lore.
            if (meta != null) {
                meta.displayName(plugin.messages().item("menu.market.order-name",
                        "item", Format.itemName(o.material())));
                // The remaining time is expiresAt minus now, so an order expiring 90000 ms from
                // now passes 90000 to Format.timeLeft.
                meta.lore(plugin.messages().itemLore(
                        o.isActive() ? "menu.my-orders.active-lore" : "menu.my-orders.closed-lore",
                        "status", plugin.messages().raw("status." + o.status().name().toLowerCase()),
                        "delivered", String.valueOf(o.amountDelivered()),
                        "total", String.valueOf(o.amountTotal()),
                        "price", eco.format(o.pricePerItem()),
                        "time", Format.timeLeft(o.expiresAt() - now),
                        "progress", Format.progressBar(o),
                        "id", String.valueOf(o.id())));
                icon.setItemMeta(meta);
            }
            set(i, icon);
        }
        for (int i = 0; i < collectables.size(); i++) {
            Collectable c = collectables.get(i);
            set(COLLECT_START + i, button(c.material(),
                    plugin.messages().item("menu.my-orders.collect-name",
                            "item", Format.itemName(c.material()),
                            "amount", String.valueOf(c.amount())),
                    // The admin view cannot collect, so it gets no collect lore.
                    adminView ? List.of() : plugin.messages().itemLore("menu.my-orders.collect-lore")));
        }
        set(45, button(Material.ARROW, plugin.messages().item("menu.common.back"), List.of()));
        fillEmpty(45, 53);
    }

    @Override
    protected void onClick(int slot, InventoryClickEvent event) {
        // Clicks on order slots past the end of the list land on empty slots and are ignored.
        if (slot < ORDER_SLOTS) {
            if (slot >= orders.size()) return;
            // Only an order the service still holds as active can be cancelled, so a closed order
            // gives null and the click does nothing.
            Order o = plugin.orders().activeOrder(orders.get(slot).id());
            if (o == null) return;
            new ConfirmMenu(plugin, viewer,
                    plugin.messages().item("menu.my-orders.confirm-cancel",
                            "item", Format.itemName(o.material()),
                            "money", plugin.orders().economy().format(o.escrowRemaining())),
                    () -> plugin.orders().cancel(new Actor(viewer.getUniqueId(), viewer.getName()), o.id(), adminView,
                            r -> {
                                plugin.messages().send(viewer, r == Result.SUCCESS ? "cancel.success" : r.messageKey());
                                // The callback may run after the viewer has left, so the screen is
                                // reopened only for an online player.
                                if (viewer.isOnline()) reopen();
                            }),
                    this::reopen)
                    .open();
        } else if (!adminView && slot >= COLLECT_START && slot < COLLECT_START + collectables.size()) {
            // Collect one entry by clicking it, then refresh the lists.
            Collectable c = collectables.get(slot - COLLECT_START);
            // Collection is requested by the clicked entry's material, not by the entry itself.
            plugin.orders().collect(new Actor(viewer.getUniqueId(), viewer.getName()), c.material(), r -> {
                plugin.messages().send(viewer,
                        r == Result.SUCCESS ? "collect.success" : r.messageKey(),
                        "item", Format.itemName(c.material()));
                // This reloads the same instance, so loaded stays true and the old lists stay
                // visible until both callbacks have returned.
                reload();
            });
        } else if (slot == 45) {
            // In the admin view, back closes the inventory. Otherwise it opens the market sorted
            // newest first, starting at 0.
            if (adminView) {
                viewer.closeInventory();
            } else {
                new MarketMenu(plugin, viewer, OrderService.Sort.NEWEST, 0).open();
            }
        }
    }
}
