/*
 * Adapts the Vault economy service to EconomyBridge, so callers work with player ids and get plain
 * booleans and strings back. hook() is the only way to build one. It checks that a Vault or
 * VaultUnlocked plugin is loaded, then asks the Bukkit services manager for the registered Economy
 * provider. Each call turns the id into an OfflinePlayer, so the player need not be online.
 */
package com.pelvanor.orders.core.economy;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Vault/VaultUnlocked economy, looked up over the ServicesManager. */
public final class VaultEconomyBridge implements EconomyBridge {

    private final Economy economy;

    private VaultEconomyBridge(Economy economy) {
        this.economy = economy;
    }

    /** Returns a bridge, or null when this server has no economy. */
    public static VaultEconomyBridge hook() {
        boolean vault = Bukkit.getPluginManager().getPlugin("Vault") != null
                || Bukkit.getPluginManager().getPlugin("VaultUnlocked") != null;
        // With neither plugin loaded this returns null before the services manager is asked; a
        // missing registration also gives null.
        if (!vault) return null;
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        return rsp == null ? null : new VaultEconomyBridge(rsp.getProvider());
    }

    private static OfflinePlayer player(UUID id) {
        return Bukkit.getOfflinePlayer(id);
    }

    @Override public String providerName() { return economy.getName(); }

    @Override
    public boolean has(UUID playerId, double amount) {
        return economy.has(player(playerId), amount);
    }

    @Override
    public boolean withdraw(UUID playerId, double amount) {
        // Zero or negative amounts report success without calling the economy, so paying or
        // refunding nothing counts as accepted.
        if (amount <= 0) return true;
        EconomyResponse r = economy.withdrawPlayer(player(playerId), amount);
        return r.transactionSuccess();
    }

    @Override
    public boolean deposit(UUID playerId, double amount) {
        // Same rule as withdraw: a zero or negative deposit is reported as accepted and never
        // reaches the economy.
        if (amount <= 0) return true;
        EconomyResponse r = economy.depositPlayer(player(playerId), amount);
        return r.transactionSuccess();
    }

    @Override public String format(double amount) { return economy.format(amount); }
}
