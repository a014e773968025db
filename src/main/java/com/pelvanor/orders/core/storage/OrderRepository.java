package com.pelvanor.orders.core.storage;

import com.pelvanor.orders.core.model.Collectable;
import com.pelvanor.orders.core.model.Notice;
import com.pelvanor.orders.core.model.Order;
import com.pelvanor.orders.core.model.TransactionType;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;

/**
 * Persistence contract for the order board.
 */
public interface OrderRepository extends AutoCloseable {

    /** Create the schema if missing. Idempotent. */
    void init() throws Exception;

    /** All orders currently {@code ACTIVE}. */
    List<Order> loadActiveOrders() throws Exception;

    /** A buyer's most recent orders of any status, newest first. */
    List<Order> loadOrdersOf(UUID buyerId, int limit) throws Exception;

    /** Insert a new order; returns its generated id. */
    long insertOrder(Order order) throws Exception;

    /** Persist changed mutable fields (delivered count, status) of an existing order. */
    void updateOrder(Order order) throws Exception;

    /** Add a finished delivery to an owner's collectable bucket. */
    void addCollectable(UUID ownerId, Material material, int amount) throws Exception;

    /** An owner's full collect-all bucket, grouped by material. */
    List<Collectable> loadCollectables(UUID ownerId) throws Exception;

    /**
     * Remove up to {@code amount} of a material from an owner's bucket, atomically.
     *
     * @return how much was actually removed (may be less if the bucket had less)
     */
    int removeCollectable(UUID ownerId, Material material, int amount) throws Exception;

    /** Append an audit record for a trade. */
    void logTransaction(long orderId, UUID playerId, TransactionType type,
                        Material material, int amount, double money) throws Exception;

    /** Queue a notice for a player. */
    void addNotice(UUID playerId, Notice notice) throws Exception;

    /** Atomically fetch and delete all pending notices for a player. */
    List<Notice> takeNotices(UUID playerId) throws Exception;

    /** Release the underlying connection. */
    @Override
    void close();
}
