/*
 * Holds one buy order's fixed terms plus its changing progress, amountDelivered and status.
 * addDelivered and revertDelivered are the only methods that change the delivered count. Each
 * checks its amount against what remains or what was delivered. Reaching zero remaining sets
 * COMPLETED, and a revert always sets ACTIVE again. The escrow still held is worked out from the
 * remaining count rather than stored.
 */
package com.pelvanor.orders.core.model;

import com.pelvanor.orders.core.service.Money;

import java.util.UUID;

import org.bukkit.Material;

/**
 * The wanted side: a player asks for exactly {@link #amountTotal} items of one
 * material at one price each. The money for the whole order is held; every fill
 * pays the seller out of it and this object keeps the score.
 */
public final class Order {

    private final long id;
    private final UUID buyerId;
    private final String buyerName;
    private final Material material;
    private final int amountTotal;
    private final double pricePerItem;
    private final long createdAt;
    private final long expiresAt;

    /**
     * Starts at whatever the constructor receives, so orders loaded from storage resume part-way;
     * addDelivered and revertDelivered keep it between 0 and amountTotal.
     */
    private int amountDelivered;
    private OrderStatus status;

    public Order(long id, UUID buyerId, String buyerName, Material material, int amountTotal,
                 double pricePerItem, long createdAt, long expiresAt, int amountDelivered, OrderStatus status) {
        this.id = id;
        this.buyerId = buyerId;
        this.buyerName = buyerName;
        this.material = material;
        this.amountTotal = amountTotal;
        this.pricePerItem = pricePerItem;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.amountDelivered = amountDelivered;
        this.status = status;
    }

    public long id() { return id; }
    public UUID buyerId() { return buyerId; }
    public String buyerName() { return buyerName; }
    public Material material() { return material; }
    public int amountTotal() { return amountTotal; }
    public double pricePerItem() { return pricePerItem; }
    public long createdAt() { return createdAt; }
    public long expiresAt() { return expiresAt; }
    public int amountDelivered() { return amountDelivered; }
    public OrderStatus status() { return status; }

    public int amountRemaining() { return amountTotal - amountDelivered; }

    /** Money still held in escrow; what to give back when this order closes. */
    public double escrowRemaining() { return Money.total(amountRemaining(), pricePerItem); }

    public double progress() {
        // A zero total counts as fully done instead of dividing by zero; for example 16 of 64
        // delivered gives 0.25.
        return amountTotal == 0 ? 1.0 : (double) amountDelivered / amountTotal;
    }

    public boolean isActive() { return status == OrderStatus.ACTIVE; }

    /**
     * Only an active order can expire, so a completed or cancelled order past its time returns
     * false.
     */
    public boolean isExpired(long now) { return isActive() && now >= expiresAt; }

    /** Record a delivery; the order completes when nothing remains. */
    public void addDelivered(int amount) {
        // For example, with 64 total and 60 delivered, 4 is accepted and completes the order,
        // while 5 or 0 throws.
        if (amount <= 0 || amount > amountRemaining()) {
            throw new IllegalArgumentException("Invalid delivery amount: " + amount);
        }
        amountDelivered += amount;
        if (amountRemaining() == 0) status = OrderStatus.COMPLETED;
    }

    /** Undo a delivery whose database write failed. */
    public void revertDelivered(int amount) {
        if (amount <= 0 || amount > amountDelivered) {
            throw new IllegalArgumentException("Invalid revert amount: " + amount);
        }
        amountDelivered -= amount;
        // Reopens the order even when the undone delivery had completed it, since those items are
        // unsold again.
        status = OrderStatus.ACTIVE;
    }

    /**
     * Changes the status without touching any counts; the service uses it both to close an order
     * and to reopen one whose close failed to save.
     */
    public void setStatus(OrderStatus status) { this.status = status; }
}
