/*
 * Lists every outcome an action can report, grouped by whether it arises while creating an order,
 * delivering to one or collecting items. Each constant also maps itself to the key of its
 * player-facing message, so callers can turn a result into text without a lookup table.
 */
package com.pelvanor.orders.core.service;

/**
 * Standardised outcome of a plugin action.
 */
public enum Result {
    /** The action completed. */
    SUCCESS,

    // --- Creation ---
    /** The material is not on the orderable whitelist. */
    ITEM_NOT_ALLOWED,
    /** Requested amount is below the minimum or above the maximum. */
    AMOUNT_OUT_OF_RANGE,
    /** Price is below the minimum or above the maximum. */
    PRICE_OUT_OF_RANGE,
    /** Buyer already has the maximum number of active orders. */
    TOO_MANY_ORDERS,
    /** Buyer cannot afford the order. */
    NOT_ENOUGH_MONEY,
    /** An economy operation failed. */
    ECONOMY_ERROR,
    /** Generic storage failure. */
    STORAGE_ERROR,

    // --- Delivery ---
    /** No such order exists. */
    ORDER_NOT_FOUND,
    /** The order is no longer active. */
    ORDER_NOT_ACTIVE,
    /** Buyer is trying to fill their own order and settings forbid it. */
    OWN_ORDER,
    /** The player does not own the order. */
    NOT_OWNER,
    /** Player no longer holds enough of the required material. */
    NO_MATCHING_ITEMS,

    // --- Collection ---
    /** Nothing was waiting to be collected. */
    NOTHING_TO_COLLECT,
    /** Items could not all fit in the player's inventory. */
    INVENTORY_FULL;

    /**
     * @return the message key for this result's player-facing message.
     */
    public String messageKey() {
        // Builds the key from the constant name: AMOUNT_OUT_OF_RANGE becomes
        // result.amount-out-of-range, because the name is lower-cased and each underscore turns
        // into a hyphen. Renaming a constant therefore changes its message key.
        return "result." + name().toLowerCase().replace('_', '-');
    }
}
