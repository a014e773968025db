/*
 * Stand-in economy, registered under a plugin named Vault: balances in memory, in cents, and a
 * withdraw past the balance is refused.
 */
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/**
 * Balances live only in memory and are rounded to cents on each change; a negative amount fails,
 * and so does a withdraw past the balance.
 */
final class StandInEconomy implements Economy {

    private final Map<UUID, Double> balances = new HashMap<>();

    double balance(UUID id) { return balances.getOrDefault(id, 0.0); }

    void set(UUID id, double amount) { balances.put(id, Math.round(amount * 100) / 100.0); }

    @Override public String getName() { return "StandInEconomy"; }

    @Override public boolean has(OfflinePlayer player, double amount) { return balance(player.getUniqueId()) >= amount; }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = balance(player.getUniqueId());
        if (amount < 0 || balance < amount) return new EconomyResponse(false);
        set(player.getUniqueId(), balance - amount);
        return new EconomyResponse(true);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) return new EconomyResponse(false);
        set(player.getUniqueId(), balance(player.getUniqueId()) + amount);
        return new EconomyResponse(true);
    }

    @Override public String format(double amount) { return String.format(Locale.ROOT, "$%.2f", amount); }
}
