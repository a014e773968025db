/*
 * Lets a player set the quantity and per-item price of a new order for one material, then hands
 * both to OrdersCommand.submitOrder. The price is held as whole cents so the step buttons add and
 * subtract exactly. Every change goes through clamp and then a full re-render. start builds the
 * menu with defaults, and confirming closes the view before submitting, with MyOrdersMenu opened
 * by the callback.
 */
package com.pelvanor.orders.lite.menu;

import com.pelvanor.orders.core.economy.EconomyBridge;
import com.pelvanor.orders.core.service.Money;
import com.pelvanor.orders.core.service.OrderSettings;
import com.pelvanor.orders.lite.Format;
import com.pelvanor.orders.lite.OrdersLitePlugin;
import com.pelvanor.orders.lite.command.OrdersCommand;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Order configurator: adjust amount and price per item with incremental buttons, then confirm.
 * Buttons: amount -64/-16/-1 and +1/+16/+64; price -10.00/-1.00/-0.10 and mirrors up.
 * Shift-click multiplies a step by ten.
 */
public final class CreateOrderMenu extends Menu {

    /**
     * Steps by index: index 0 is the outermost button pair and index 2 the pair next to the value
     * display.
     */
    private static final int[] AMOUNT_STEPS = {64, 16, 1};
    /**
     * Price steps in cents (10.00, 1.00 and 0.10), indexed the same way as the amount steps.
     */
    private static final long[] PRICE_STEPS_CENTS = {1000, 100, 10};

    private final Material material;
    private int amount;
    private long priceCents;

    private static final int AMOUNT_VALUE = 13;
    private static final int PRICE_VALUE = 31;
    private static final int SUMMARY = 4;
    private static final int BACK = 36;
    private static final int CONFIRM = 40;
    private static final int CLOSE = 44;

    private CreateOrderMenu(OrdersLitePlugin plugin, Player viewer, Material material,
                            int amount, long priceCents) {
        super(plugin, viewer, 5, plugin.messages().get("menu.create.title"));
        this.material = material;
        this.amount = amount;
        this.priceCents = priceCents;
        // Clamping here pulls the defaults from start into the configured range before the first
        // render.
        clamp();
    }

    /** Opens the configurator with defaults: a full stack at 1.00 each, clamped to the settings. */
    public static void start(OrdersLitePlugin plugin, Player viewer, Material material) {
        // The default amount is the material's stack size, for example 64 for most blocks, and 100
        // cents is 1.00.
        new CreateOrderMenu(plugin, viewer, material, material.getMaxStackSize(), 100).open();
    }

    private void clamp() {
        OrderSettings s = plugin.orders().settings();
        // The upper bound is applied first, then the lower, so minAmount wins if it exceeds
        // maxAmount. With min 1 and max 1000, an amount of 1280 becomes 1000 and -63 becomes 1.
        amount = Math.max(s.minAmount(), Math.min(s.maxAmount(), amount));
        // convert price bounds to whole cents, tolerating floating-point error; never below one cent
        long minCents = Math.max(1L, (long) Math.ceil(s.minPricePerItem() * 100 - 1e-6));
        // A minimum of 0.07 gives 7.000000000000001 after multiplying, and the tolerance makes
        // ceil yield 7 cents rather than 8. Raising maxCents to at least minCents keeps the range
        // non-empty, so the clamp below cannot invert.
        long maxCents = Math.max(minCents, (long) Math.floor(s.maxPricePerItem() * 100 + 1e-6));
        priceCents = Math.max(minCents, Math.min(maxCents, priceCents));
    }

    private double price() {
        return priceCents / 100.0;
    }

    @Override
    protected void render() {
        // The inventory is cleared and rebuilt on every change, so fillEmpty pads only what this
        // pass leaves empty.
        getInventory().clear();
        EconomyBridge eco = plugin.orders().economy();
        String item = Format.itemName(material);
        String priceText = eco.format(price());
        String totalText = eco.format(Money.total(amount, price()));

        ItemStack summary = new ItemStack(material);
        ItemMeta meta = summary.getItemMeta();
        if (meta != null) {
            meta.displayName(plugin.messages().item("menu.create.summary", "item", item));
            meta.lore(plugin.messages().itemLore("menu.create.summary-lore",
                    "amount", String.valueOf(amount), "price", priceText, "total", totalText));
            summary.setItemMeta(meta);
        }
        set(SUMMARY, summary);

        // amount steps: outer is largest, inner smallest; minus on the left, plus mirrored right
        for (int i = 0; i < 3; i++) {
            set(10 + i, step(Material.RED_STAINED_GLASS_PANE, "menu.create.minus",
                    String.valueOf(AMOUNT_STEPS[i])));
            set(16 - i, step(Material.LIME_STAINED_GLASS_PANE, "menu.create.plus",
                    String.valueOf(AMOUNT_STEPS[i])));
        }
        // price steps
        for (int i = 0; i < 3; i++) {
            // Labels come from the economy's formatter, so the steps read as 10.00, 1.00 and 0.10
            // in its format.
            String p = eco.format(PRICE_STEPS_CENTS[i] / 100.0);
            set(28 + i, step(Material.RED_STAINED_GLASS_PANE, "menu.create.minus", p));
            set(34 - i, step(Material.LIME_STAINED_GLASS_PANE, "menu.create.plus", p));
        }

        set(AMOUNT_VALUE, button(Material.CHEST,
                plugin.messages().item("menu.create.amount", "amount", String.valueOf(amount)),
                plugin.messages().itemLore("menu.create.amount-lore",
                        "min", String.valueOf(plugin.orders().settings().minAmount()),
                        "max", String.valueOf(plugin.orders().settings().maxAmount()))));
        set(PRICE_VALUE, button(Material.GOLD_NUGGET,
                plugin.messages().item("menu.create.price", "price", priceText),
                plugin.messages().itemLore("menu.create.price-lore")));

        set(BACK, button(Material.ARROW, plugin.messages().item("menu.common.back"), List.of()));
        set(CONFIRM, button(Material.LIME_CONCRETE, plugin.messages().item("menu.create.confirm"),
                plugin.messages().itemLore("menu.create.confirm-lore",
                        "amount", String.valueOf(amount), "item", item,
                        "price", priceText, "total", totalText)));
        set(CLOSE, button(Material.BARRIER, plugin.messages().item("menu.create.close"), List.of()));
        fillEmpty(0, 44);
    }

    private ItemStack step(Material icon, String key, String value) {
        return button(icon, plugin.messages().item(key, "step", value),
                plugin.messages().itemLore("menu.create.step-lore"));
    }

    @Override
    protected void onClick(int slot, InventoryClickEvent event) {
        // Shift multiplies any step by ten: shift-clicking slot 10 subtracts 640 items, and slot
        // 32 adds 100 cents, which is 1.00.
        int factor = event.isShiftClick() ? 10 : 1;

        if (slot >= 10 && slot <= 12) {
            amount -= AMOUNT_STEPS[slot - 10] * factor;
        } else if (slot >= 14 && slot <= 16) {
            // The plus buttons mirror the minus ones, so 16 - slot maps slot 16 to 64, slot 15 to
            // 16 and slot 14 to 1.
            amount += AMOUNT_STEPS[16 - slot] * factor;
        } else if (slot >= 28 && slot <= 30) {
            // priceCents can go below the minimum or negative here, and clamp below brings it back
            // to at least minCents.
            priceCents -= PRICE_STEPS_CENTS[slot - 28] * factor;
        } else if (slot >= 32 && slot <= 34) {
            priceCents += PRICE_STEPS_CENTS[34 - slot] * factor;
        } else if (slot == BACK) {
            // Back always returns to the first page of the item list, not to the page the material
            // was picked from.
            new ItemPickMenu(plugin, viewer, 0).open();
            return;
        } else if (slot == CLOSE) {
            viewer.closeInventory();
            return;
        } else if (slot == CONFIRM) {
            // The inventory is closed before submitting, and the callback passed in opens the
            // player's own order list.
            viewer.closeInventory();
            OrdersCommand.submitOrder(plugin, viewer, material, amount, price(),
                    () -> new MyOrdersMenu(plugin, viewer).open());
            return;
        } else {
            // Clicks on the value displays, the summary or filler panes change nothing and skip
            // the re-render.
            return;
        }
        // Only the step buttons reach this point, and clamp runs before render so an out-of-range
        // value is never displayed.
        clamp();
        render();
    }
}
