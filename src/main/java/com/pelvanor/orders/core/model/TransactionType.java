/*
 * Kinds of log entries written as escrow, items and money move.
 */
package com.pelvanor.orders.core.model;

public enum TransactionType { ESCROW_HOLD, DELIVERY, PAYOUT, REFUND, COLLECT }
