package com.pelvanor.orders.core.economy;

import java.util.UUID;

/**
 * What the plugin needs from the economy - nothing more.
 *
 * All methods take a plain {@code double} because that is what Vault always is.
 */
public interface EconomyBridge {

    /** Name of the economy provider. */
    String providerName();

    /** Does this player have at least that much? */
    boolean has(UUID playerId, double amount);

    /** Take money from the player. Returns true if the economy accepted it. */
    boolean withdraw(UUID playerId, double amount);

    /** Give money to the player. Returns true if the economy accepted it. */
    boolean deposit(UUID playerId, double amount);

    /** Format an amount the way this server's economy normally shows money. */
    String format(double amount);
}
