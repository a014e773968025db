/*
 * Checks an order's derived counts and its status changes: the remaining items and held escrow as
 * deliveries are added and undone, the bounds each delivery call accepts, and that only an active
 * order counts as expired, from its expiry time on.
 */
package com.pelvanor.orders.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** An order's remaining count, held escrow and status as deliveries come and go. */
class OrderTest {

    /**
     * 64 ordered at 1.25 with 34 delivered: 30 remain, and 30 × 1.25 = 37.5 is still held; expiry
     * at time 1000.
     */
    private final Order order = new Order(1, UUID.randomUUID(), "Alice", Material.OAK_LOG, 64, 1.25,
            0, 1000, 34, OrderStatus.ACTIVE);

    @Test
    void remainingAndEscrowFollowTheDeliveries() {
        assertEquals(30, order.amountRemaining());
        assertEquals(37.5, order.escrowRemaining());
        assertThrows(IllegalArgumentException.class, () -> order.addDelivered(0));
        // 31 is one more than the 30 remaining.
        assertThrows(IllegalArgumentException.class, () -> order.addDelivered(31));
        order.addDelivered(30);
        assertEquals(0.0, order.escrowRemaining());
        assertEquals(OrderStatus.COMPLETED, order.status());
        // All 64 are delivered at this point, so 65 cannot be undone.
        assertThrows(IllegalArgumentException.class, () -> order.revertDelivered(65));
        order.revertDelivered(30);
        assertTrue(order.isActive());
        assertEquals(30, order.amountRemaining());
    }

    @Test
    void onlyAnActiveOrderExpires() {
        assertFalse(order.isExpired(999));
        // The expiry instant itself counts as expired: 1000 is, 999 is not.
        assertTrue(order.isExpired(1000));
        order.setStatus(OrderStatus.CANCELLED);
        assertFalse(order.isExpired(5000));
    }
}
