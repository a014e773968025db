/*
 * Lists the materials the settings allow, 45 per page, and opens CreateOrderMenu for the clicked
 * one, or for the item in the viewer's main hand if it is allowed. The bottom row holds previous,
 * hand, back and next. shown remembers the current page's slice so onClick can map a slot to its
 * material.
 */
package com.pelvanor.orders.lite.menu;

import com.pelvanor.orders.core.service.OrderService;
import com.pelvanor.orders.core.service.OrderSettings;
import com.pelvanor.orders.lite.Format;
import com.pelvanor.orders.lite.OrdersLitePlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** Paged list of orderable materials; picking one opens the quantity/price configurator. */
public final class ItemPickMenu extends Menu {

    private static final int PAGE_SIZE = 45;

    private final int page;
    /**
     * Set by render and read by onClick; it is empty until the first render.
     */
    private List<Material> shown = List.of();
    /** Whether render drew the next arrow in slot 53. */
    private boolean hasNext;

    public ItemPickMenu(OrdersLitePlugin plugin, Player viewer, int page) {
        super(plugin, viewer, 6, plugin.messages().get("menu.pick.title"));
        this.page = Math.max(0, page);
    }

    @Override
    protected void render() {
        getInventory().clear();
        // Copied into a list so the page can be cut with subList; the order follows the settings'
        // collection.
        List<Material> all = new ArrayList<>(plugin.orders().settings().allowedMaterials());
        int from = page * PAGE_SIZE;
        // A page past the end yields an empty slice instead of a subList exception. With 100
        // materials, page 2 starts at 90 and shows materials 90 to 99 in slots 0 to 9, with no
        // next arrow because 135 is not below 100.
        shown = from >= all.size() ? List.of()
                : all.subList(from, Math.min(all.size(), from + PAGE_SIZE));

        for (int i = 0; i < shown.size(); i++) {
            Material m = shown.get(i);
            set(i, button(m, plugin.messages().item("menu.pick.item", "item", Format.itemName(m)),
                    plugin.messages().itemLore("menu.pick.item-lore")));
        }

        if (all.isEmpty()) {
            set(22, button(Material.BARRIER, plugin.messages().item("menu.pick.none"), List.of()));
        }

        if (page > 0) set(45, button(Material.ARROW, plugin.messages().item("menu.common.previous"), List.of()));
        Material hand = handItem();
        set(48, button(hand != null ? hand : Material.BARRIER,
                plugin.messages().item("menu.pick.hand"),
                hand != null
                        ? plugin.messages().itemLore("menu.pick.hand-lore", "item", Format.itemName(hand))
                        : plugin.messages().itemLore("menu.pick.hand-none")));
        set(49, button(Material.ARROW, plugin.messages().item("menu.common.back"), List.of()));
        hasNext = from + PAGE_SIZE < all.size();
        if (hasNext) set(53, button(Material.ARROW, plugin.messages().item("menu.common.next"), List.of()));

        fillEmpty(45, 53);
    }

    /** The held item if it is orderable, otherwise null. */
    private Material handItem() {
        // An empty hand reports AIR, which goes through the same isAllowed check as any held type.
        Material m = viewer.getInventory().getItemInMainHand().getType();
        OrderSettings s = plugin.orders().settings();
        return s.isAllowed(m) ? m : null;
    }

    @Override
    protected void onClick(int slot, InventoryClickEvent event) {
        // Slots below 45 form the item grid, and clicks on grid slots at or past shown.size() do
        // nothing.
        if (slot < PAGE_SIZE) {
            if (slot < shown.size()) CreateOrderMenu.start(plugin, viewer, shown.get(slot));
            return;
        }
        switch (slot) {
            case 45 -> { if (page > 0) new ItemPickMenu(plugin, viewer, page - 1).open(); }
            case 53 -> { if (hasNext) new ItemPickMenu(plugin, viewer, page + 1).open(); }
            case 48 -> {
                Material hand = handItem();
                if (hand != null) CreateOrderMenu.start(plugin, viewer, hand);
            }
            case 49 -> new MarketMenu(plugin, viewer, OrderService.Sort.NEWEST, 0).open();
            default -> { /* ignore */ }
        }
    }
}
