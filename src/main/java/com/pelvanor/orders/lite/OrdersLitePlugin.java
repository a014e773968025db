/*
 * The class the server loads. onEnable writes the default config.yml and messages.yml, hooks the
 * economy (no economy: it logs why and disables itself), opens the SQLite book and starts the
 * order service, then registers /orders, the menu clicks, the notices on join, the live delivery
 * message and the expiry timer. onDisable lets the service finish its writes and close the
 * database.
 */
package com.pelvanor.orders.lite;

import com.pelvanor.orders.core.economy.EconomyBridge;
import com.pelvanor.orders.core.economy.VaultEconomyBridge;
import com.pelvanor.orders.core.platform.BukkitPlatform;
import com.pelvanor.orders.core.service.BukkitItemAccess;
import com.pelvanor.orders.core.service.OrderService;
import com.pelvanor.orders.core.service.OrderSettings;
import com.pelvanor.orders.core.storage.SqliteOrderRepository;
import com.pelvanor.orders.lite.command.OrdersCommand;
import com.pelvanor.orders.lite.menu.MenuListener;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class OrdersLitePlugin extends JavaPlugin implements Listener {

    private Messages messages;
    /**
     * Stays null when no economy is found, because onEnable returns before building the service;
     * onDisable checks for that.
     */
    private OrderService orders;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Copies the bundled messages.yml only when none exists yet, so a server's edited texts
        // are never overwritten.
        if (!new File(getDataFolder(), "messages.yml").exists()) saveResource("messages.yml", false);
        messages = new Messages(new File(getDataFolder(), "messages.yml"));

        // Null means no economy provider could be hooked.
        EconomyBridge economy = VaultEconomyBridge.hook();
        if (economy == null) {
            getLogger().severe("No economy found: this plugin needs Vault and an economy plugin. Disabling.");
            Bukkit.getPluginManager().disablePlugin(this);
            // disablePlugin returns normally, so without this return the rest of onEnable would
            // run with a null economy.
            return;
        }
        // settings() reads config.yml, which saveDefaultConfig above has already written on a
        // first run.
        orders = new OrderService(new BukkitPlatform(this),
                new SqliteOrderRepository(new File(getDataFolder(), "orders.db")),
                economy, new BukkitItemAccess(), settings());
        try {
            // Opens the database; if this throws, the service is already built, so onDisable still
            // calls shutdown on it.
            orders.start();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Could not open the order database. Disabling.", e);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        orders.setDeliveryListener((order, supplier, amount) -> {
            // Bukkit.getPlayer gives null for an offline buyer, who is skipped here.
            Player buyer = Bukkit.getPlayer(order.buyerId());
            if (buyer != null) {
                // Each name and value pair fills a tag such as <supplier> or <amount> in the
                // notice.delivered text.
                messages.send(buyer, "notice.delivered", "supplier", supplier.name(),
                        "amount", String.valueOf(amount), "item", Format.itemName(order.material()),
                        "id", String.valueOf(order.id()));
            }
        });

        getCommand("orders").setExecutor(new OrdersCommand(this));
        Bukkit.getPluginManager().registerEvents(new MenuListener(), this);
        // Registers this class too, so onJoin receives join events.
        Bukkit.getPluginManager().registerEvents(this, this);
        // Seconds become ticks at 20 a second; max(1, ...) keeps a zero or negative value from
        // giving a zero period, so 0 becomes 20 ticks and 60 becomes 1200.
        long period = Math.max(1, getConfig().getLong("expiry-check-seconds")) * 20;
        // The timer runs expireOverdue on the main thread, first after one period and then once
        // every period.
        Bukkit.getScheduler().runTaskTimer(this, orders::expireOverdue, period, period);
        getLogger().info("Using economy " + economy.providerName() + "; "
                + orders.activeOrders(OrderService.Sort.NEWEST).size() + " active orders loaded.");
    }

    @Override
    public void onDisable() {
        if (orders != null) orders.shutdown();
    }

    /** Tells a joining player what happened to their orders while they were away. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The notice type picks the key: DELIVERY becomes notice.delivery and EXPIRED becomes
        // notice.expired. Every pair is passed for every type, so each text can use whichever tags
        // it needs.
        orders.takeNotices(player.getUniqueId(), notices -> notices.forEach(n -> messages.send(player,
                "notice." + n.type().name().toLowerCase(Locale.ROOT),
                "id", String.valueOf(n.orderId()), "item", Format.itemName(n.material()),
                "amount", String.valueOf(n.amount()), "money", orders.economy().format(n.money()))));
    }

    /** Reads config.yml and messages.yml again; new limits apply from the next request on. */
    public void reload() {
        // Must run before settings() below, which reads getConfig(); in the other order the old
        // values would be applied again.
        reloadConfig();
        // A new Messages object replaces the old one, so callers going through messages() see the
        // new texts.
        messages = new Messages(new File(getDataFolder(), "messages.yml"));
        orders.setSettings(settings());
    }

    private OrderSettings settings() {
        FileConfiguration config = getConfig();
        // Keeps the order of the config list and collapses duplicate names.
        Set<Material> allowed = new LinkedHashSet<>();
        for (String name : config.getStringList("allowed-materials")) {
            // An unknown name gives null and is logged and skipped, so one typo doesn't keep the
            // other materials from loading.
            Material material = Material.matchMaterial(name);
            if (material == null) getLogger().warning("Unknown material in config.yml: " + name);
            else allowed.add(material);
        }
        // Minutes become milliseconds: 60 gives 60 × 60,000 = 3,600,000.
        return new OrderSettings(allowed, config.getInt("min-amount"), config.getInt("max-amount"),
                config.getDouble("min-price-per-item"), config.getDouble("max-price-per-item"),
                config.getLong("order-expiry-minutes") * 60_000L, config.getBoolean("allow-fill-own-orders"));
    }

    public Messages messages() { return messages; }

    public OrderService orders() { return orders; }
}
