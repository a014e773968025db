/*
 * /orders: a player opens the board. The admin subcommands, under supplyboard.admin, open another
 * player's orders, expire every active order now, or reload config.yml and messages.yml.
 * submitOrder is where a confirmed new order from CreateOrderMenu goes.
 */
package com.pelvanor.orders.lite.command;

import com.pelvanor.orders.core.model.Actor;
import com.pelvanor.orders.core.service.OrderService;
import com.pelvanor.orders.core.service.Result;
import com.pelvanor.orders.lite.Format;
import com.pelvanor.orders.lite.OrdersLitePlugin;
import com.pelvanor.orders.lite.menu.MarketMenu;
import com.pelvanor.orders.lite.menu.MyOrdersMenu;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class OrdersCommand implements CommandExecutor {

    /**
     * Checked only for the subcommands in ADMIN_SUBCOMMANDS; opening the board is not gated here.
     */
    private static final String ADMIN = "supplyboard.admin";
    /**
     * Any first argument not listed gets the usage text, and that check comes before the
     * permission check.
     */
    private static final List<String> ADMIN_SUBCOMMANDS = List.of("view", "expireall", "reload");

    private final OrdersLitePlugin plugin;

    public OrdersCommand(OrdersLitePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // Only a player can hold an open menu; the board starts sorted NEWEST, on page 0.
            if (sender instanceof Player player) {
                new MarketMenu(plugin, player, OrderService.Sort.NEWEST, 0).open();
            } else {
                plugin.messages().send(sender, "command.players-only");
            }
            return true;
        }
        // Lower-cased with the root locale, so VIEW or Reload match whatever the server's default
        // locale is.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (!ADMIN_SUBCOMMANDS.contains(sub)) {
            plugin.messages().send(sender, "command.usage");
            return true;
        }
        if (!sender.hasPermission(ADMIN)) {
            plugin.messages().send(sender, "command.no-permission");
            return true;
        }
        // Only view, expireall and reload get past the check above, so default handles reload.
        switch (sub) {
            case "view" -> view(sender, args);
            // expireAllNow returns how many orders it closed, which fills the <count> tag.
            case "expireall" -> plugin.messages().send(sender, "command.expired-all",
                    "count", String.valueOf(plugin.orders().expireAllNow()));
            default -> {
                // Reloads first, so the confirmation text comes from the freshly read
                // messages.yml.
                plugin.reload();
                plugin.messages().send(sender, "command.reloaded");
            }
        }
        return true;
    }

    private void view(CommandSender sender, String[] args) {
        // Opening a menu needs a player, so the console can't use view.
        if (!(sender instanceof Player admin)) {
            plugin.messages().send(sender, "command.players-only");
            return;
        }
        if (args.length < 2) {
            plugin.messages().send(sender, "command.usage");
            return;
        }
        // Looks the name up only among players the server has cached; a name not in the cache
        // gives null.
        OfflinePlayer owner = Bukkit.getOfflinePlayerIfCached(args[1]);
        if (owner == null) {
            plugin.messages().send(sender, "command.unknown-player", "player", args[1]);
            return;
        }
        // The admin sees the owner's orders in their own window, titled with the cached name.
        new MyOrdersMenu(plugin, admin, owner.getUniqueId(), owner.getName()).open();
    }

    /** Posts an order for the player; onSuccess runs only once the order is on the board. */
    public static void submitOrder(OrdersLitePlugin plugin, Player player, Material material, int amount,
                                   double price, Runnable onSuccess) {
        // Refused before the service is called, so onSuccess never runs and nothing is charged.
        if (!player.hasPermission("supplyboard.create")) {
            plugin.messages().send(player, "command.no-permission");
            return;
        }
        // The active-order limit is read from config on each call, so a reload changes it at once.
        plugin.orders().createOrder(new Actor(player.getUniqueId(), player.getName()), material, amount, price,
                plugin.getConfig().getInt("max-active-orders"), result -> {
                    // Each failing Result carries its own message key, which is sent as it is;
                    // onSuccess is skipped.
                    if (result != Result.SUCCESS) {
                        plugin.messages().send(player, result.messageKey());
                        return;
                    }
                    plugin.messages().send(player, "order.created", "amount", String.valueOf(amount),
                            "item", Format.itemName(material), "price", plugin.orders().economy().format(price));
                    // Runs after the confirmation message, and only on SUCCESS.
                    onSuccess.run();
                });
    }
}
