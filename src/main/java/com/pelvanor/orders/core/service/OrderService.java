/*
 * Runs the buy-order book: creating orders against withdrawn money, filling them with supplier
 * items, cancelling or expiring them with refunds, and handing out delivered items. Each write
 * follows one pattern. It checks and changes memory and money first, queues the repository work on
 * the db executor, and then in a runSync continuation either pays out or restores the earlier
 * state. The active map and pendingCreates are shared between the entry points and those
 * continuations. start must run before anything else so the map holds the stored open orders.
 */
package com.pelvanor.orders.core.service;

import com.pelvanor.orders.core.economy.EconomyBridge;
import com.pelvanor.orders.core.model.Actor;
import com.pelvanor.orders.core.model.Collectable;
import com.pelvanor.orders.core.model.Notice;
import com.pelvanor.orders.core.model.NoticeType;
import com.pelvanor.orders.core.model.Order;
import com.pelvanor.orders.core.model.OrderStatus;
import com.pelvanor.orders.core.model.TransactionType;
import com.pelvanor.orders.core.platform.Platform;
import com.pelvanor.orders.core.storage.OrderRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Material;

/**
 * Buy orders backed by escrowed money.
 *
 * <p>The active orders live in memory and are touched on the main thread.
 * Everything that reaches the repository runs on one database thread; results
 * come back to the main thread through {@link Platform#runSync}. Writes and
 * reads share that queue, so they run in submission order.
 *
 * <p>When a database write fails, the step that depended on it is undone: a
 * failed new order is refunded, a failed delivery returns the items, a failed
 * close leaves the order active. Failed payouts and refunds are logged for
 * manual payment.
 */
public final class OrderService {

    /**
     * HIGHEST_PRICE sorts by price, largest first; every other value, null included, sorts newest
     * first.
     */
    public enum Sort { NEWEST, HIGHEST_PRICE }

    /** Somebody is watching when a delivery comes in. */
    public interface DeliveryListener {
        /**
         * Called on the main thread after a fill has been saved and paid, and only when the buyer
         * is online.
         */
        void onDelivered(Order order, Actor supplier, int amount);
    }

    /** A unit of database work that may throw. */
    @FunctionalInterface
    private interface DbTask { void run() throws Exception; }

    /** A read that may throw, delivered to its callback with no checked exception leaking out. */
    @FunctionalInterface
    private interface DbQuery<T> { T get() throws Exception; }

    private final Platform platform;
    private final OrderRepository repository;
    private final EconomyBridge economy;
    private final ItemAccess items;
    /**
     * The default constructor makes this single-threaded, which is what keeps repository work in
     * submission order; an injected executor needs the same property for that ordering to hold.
     */
    private final ExecutorService db;

    /**
     * Open orders keyed by id. Completed, cancelled and expired orders are taken out, and a failed
     * close or delivery save puts the order back.
     */
    private final Map<Long, Order> active = new LinkedHashMap<>();
    /** Orders being written right now, per buyer, so the limit cannot be raced. */
    private final Map<UUID, Integer> pendingCreates = new HashMap<>();

    /**
     * Volatile so that a settings swap from another thread is seen by the next call.
     */
    private volatile OrderSettings settings;
    /**
     * A no-op default means fill never has to check for null.
     */
    private DeliveryListener deliveryListener = (order, supplier, amount) -> {};

    public OrderService(Platform platform, OrderRepository repository, EconomyBridge economy,
                        ItemAccess items, OrderSettings settings) {
        // A daemon thread cannot keep the JVM alive, and shutdown still waits up to 10 seconds for
        // queued work.
        this(platform, repository, economy, items, settings, Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "PelvaNor-Orders-DB");
            t.setDaemon(true);
            return t;
        }));
    }

    public OrderService(Platform platform, OrderRepository repository, EconomyBridge economy,
                        ItemAccess items, OrderSettings settings, ExecutorService db) {
        this.platform = platform;
        this.repository = repository;
        this.economy = economy;
        this.items = items;
        this.settings = settings;
        this.db = db;
    }

    /** Make the repository ready, then put the active book in memory. */
    public void start() throws Exception {
        // Runs on the calling thread, not the db executor; any exception from init or loading goes
        // to the caller.
        repository.init();
        for (Order order : repository.loadActiveOrders()) active.put(order.id(), order);
    }

    /** Stop accepting work and let the database thread finish what it started. */
    public void shutdown() {
        // Queued tasks still run, but any later write or async call is rejected by the executor
        // with RejectedExecutionException.
        db.shutdown();
        try {
            if (!db.awaitTermination(10, TimeUnit.SECONDS)) {
                platform.logger().warning("Database writes did not finish within 10 seconds.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the repository is closed either way.
            Thread.currentThread().interrupt();
        }
        // Closed after the wait whether or not the queue drained in time.
        repository.close();
    }

    public void setSettings(OrderSettings settings) { this.settings = settings; }

    public OrderSettings settings() { return settings; }

    public void setDeliveryListener(DeliveryListener listener) { this.deliveryListener = listener; }

    public EconomyBridge economy() { return economy; }

    // ---- reads ------------------------------------------------------------------

    /** The open orders, copied so a menu can sort and filter them. Memory only. */
    public List<Order> activeOrders(Sort sort) {
        // A new list, so sorting never reorders the map; the Order objects themselves are the same
        // ones the book holds.
        List<Order> list = new ArrayList<>(active.values());
        Comparator<Order> cmp = sort == Sort.HIGHEST_PRICE
                ? Comparator.comparingDouble(Order::pricePerItem).reversed()
                : Comparator.comparingLong(Order::createdAt).reversed();
        list.sort(cmp);
        return list;
    }

    /** This order while it is still open. Memory only. */
    public Order activeOrder(long id) { return active.get(id); }

    /** How many open orders this buyer has, including ones still being saved. Memory only. */
    public long activeCountOf(UUID buyerId) {
        // Adds stored open orders to creates whose money is taken but whose row has not come back
        // yet; for example, 2 open and 1 pending gives 3.
        return active.values().stream().filter(o -> o.buyerId().equals(buyerId)).count()
                + pendingCreates.getOrDefault(buyerId, 0);
    }

    /** Your own orders, open and closed, at most 45. The callback receives the list. */
    public void loadOrdersOf(UUID buyerId, Consumer<List<Order>> callback) {
        // The cap of 45 is handed to the repository; a failed read gives an empty list.
        async(() -> repository.loadOrdersOf(buyerId, 45), callback, List.of());
    }

    public void loadCollectables(UUID ownerId, Consumer<List<Collectable>> callback) {
        // A failed read gives an empty list, which looks the same as having nothing to collect.
        async(() -> repository.loadCollectables(ownerId), callback, List.of());
    }

    /** Everything that happened while this player was offline. */
    public void takeNotices(UUID ownerId, Consumer<List<Notice>> callback) {
        // A failed read gives an empty list, the same as having no notices.
        async(() -> repository.takeNotices(ownerId), callback, List.of());
    }

    // ---- writes -----------------------------------------------------------------

    /**
     * Hold the escrow, then record the order. The write moves to the database
     * thread and the callback comes back on the main thread.
     */
    public void createOrder(Actor buyer, Material material, int amount, double requestedPrice,
                            int maxActive, Consumer<Result> callback) {
        // Read once, so every check in this call uses the same limits even if settings are swapped
        // meanwhile.
        OrderSettings s = settings;
        // The price is rounded before any check, so the range checks and the charge both use the
        // rounded value; for example, 1.005 becomes 1.01.
        double pricePerItem = Money.round(requestedPrice);

        // Validation runs before any money moves.
        if (!s.isAllowed(material)) { callback.accept(Result.ITEM_NOT_ALLOWED); return; }
        // Both bounds are inclusive.
        if (amount < s.minAmount() || amount > s.maxAmount()) {
            callback.accept(Result.AMOUNT_OUT_OF_RANGE);
            return;
        }
        // Rejects NaN and infinity, which round passes through unchanged, and zero or negative
        // prices even when the configured minimum would allow them.
        if (!Double.isFinite(pricePerItem) || pricePerItem <= 0
                || pricePerItem < s.minPricePerItem() || pricePerItem > s.maxPricePerItem()) {
            callback.accept(Result.PRICE_OUT_OF_RANGE);
            return;
        }

        // maxActive comes from the caller rather than from settings.
        if (activeCountOf(buyer.id()) >= maxActive) {
            callback.accept(Result.TOO_MANY_ORDERS);
            return;
        }

        // For example, 64 items at 1.25 each hold 80.00.
        double total = Money.total(amount, pricePerItem);
        // Checking has before withdraw gives a short balance NOT_ENOUGH_MONEY instead of
        // ECONOMY_ERROR.
        if (!economy.has(buyer.id(), total)) { callback.accept(Result.NOT_ENOUGH_MONEY); return; }
        if (!economy.withdraw(buyer.id(), total)) { callback.accept(Result.ECONOMY_ERROR); return; }

        // Expiry is fixed now from the current settings; later changes to expiryMillis do not move
        // it.
        long now = System.currentTimeMillis();
        // The draft carries id 0; only the copy built after the insert has a real id and enters
        // the map.
        Order draft = new Order(0, buyer.id(), buyer.name(), material, amount, pricePerItem,
                now, now + s.expiryMillis(), 0, OrderStatus.ACTIVE);
        // Counted from the moment the money leaves, not from when the row lands,
        // or two quick clicks both slip under the limit.
        pendingCreates.merge(buyer.id(), 1, Integer::sum);

        // The insert and the ESCROW_HOLD log entry run as one task on the db thread; any exception
        // is wrapped so that whenComplete receives it as the error.
        CompletableFuture.supplyAsync(() -> {
            try {
                // Written before it is announced: an id must only ever point at a row that exists.
                long id = repository.insertOrder(draft);
                repository.logTransaction(id, buyer.id(), TransactionType.ESCROW_HOLD, material, amount, total);
                return id;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, db).whenComplete((id, error) -> platform.runSync(() -> {
            // Released first on both paths. The count drops by one and the entry is removed at
            // zero, so activeCountOf stops including this create.
            pendingCreates.computeIfPresent(buyer.id(), (k, n) -> n <= 1 ? null : n - 1);
            if (error != null) {
                platform.logger().log(Level.SEVERE,
                        "Could not save new order; refunding " + buyer.name(), error);
                // Returns the full withdrawn total to the buyer.
                economy.deposit(buyer.id(), total);
                callback.accept(Result.STORAGE_ERROR);
                return;
            }
            // The rounded price is what got charged, so escrow and record agree.
            Order saved = new Order(id, draft.buyerId(), draft.buyerName(), material, amount,
                    pricePerItem, draft.createdAt(), draft.expiresAt(), 0, OrderStatus.ACTIVE);
            // Only from here on can the order be filled or listed.
            active.put(id, saved);
            callback.accept(Result.SUCCESS);
        }));
    }

    /**
     * Sell items into an order. The items are taken from the supplier and the
     * delivery is recorded; the supplier is paid only after the delivery is saved.
     */
    public void fill(Actor supplier, long orderId, int requested, BiConsumer<Result, Integer> callback) {
        // Looked up in memory only, so an order still being saved or already closed gives
        // ORDER_NOT_FOUND.
        Order order = active.get(orderId);
        if (order == null) { callback.accept(Result.ORDER_NOT_FOUND, 0); return; }
        if (!order.isActive()) { callback.accept(Result.ORDER_NOT_ACTIVE, 0); return; }
        // Buyers may fill their own orders only when settings allow it.
        if (!settings.allowFillOwnOrders() && order.buyerId().equals(supplier.id())) {
            callback.accept(Result.OWN_ORDER, 0);
            return;
        }

        // Never take more than has been asked for, more than we have, or than is needed.
        int have = items.countPlain(supplier.id(), order.material());
        // For example, asked for 64, holding 40, and the order needs 30: 30 are taken.
        int amount = Math.min(Math.min(requested, have), order.amountRemaining());
        if (amount <= 0) { callback.accept(Result.NO_MATCHING_ITEMS, 0); return; }

        int removed = items.removePlain(supplier.id(), order.material(), amount);
        // removePlain may take fewer than planned; only what was actually removed is delivered and
        // paid.
        if (removed <= 0) { callback.accept(Result.NO_MATCHING_ITEMS, 0); return; }
        // Memory is updated before the write, so a second fill right after already sees the
        // smaller remainder.
        order.addDelivered(removed);
        // A fill that completes the order takes it out of the book at once.
        if (!order.isActive()) active.remove(order.id());

        // For example, 30 items at 1.25 pay 37.50.
        double payout = Money.total(removed, order.pricePerItem());
        // The order row, the buyer's collectable items and a DELIVERY log entry are written as one
        // db task; if it throws, the fill is undone in memory.
        CompletableFuture.runAsync(() -> {
            try {
                repository.updateOrder(order);
                repository.addCollectable(order.buyerId(), order.material(), removed);
                repository.logTransaction(order.id(), supplier.id(), TransactionType.DELIVERY,
                        order.material(), removed, 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, db).whenComplete((ignored, error) -> platform.runSync(() -> {
            if (error != null) {
                // Undo the delivery and give the items back.
                platform.logger().log(Level.SEVERE,
                        "Could not save delivery to order #" + order.id() + "; returning items to "
                                + supplier.name(), error);
                // Restores the count and the ACTIVE status, which also undoes a completion, then
                // puts the order back in the map.
                order.revertDelivered(removed);
                active.put(order.id(), order);
                // giveOrDrop is used instead of give, so leftovers are dropped rather than counted
                // back.
                items.giveOrDrop(supplier.id(), order.material(), removed);
                callback.accept(Result.STORAGE_ERROR, 0);
                return;
            }
            // Storage agrees, so money moves.
            if (!economy.deposit(supplier.id(), payout)) {
                // The delivery is already saved; the payout has to be made by hand.
                platform.logger().severe("PAYOUT FAILED: " + supplier.name() + " delivered "
                        + removed + "x " + order.material() + " to order #" + order.id()
                        + " but could not be paid " + payout + ". Pay manually.");
                // The supplier gets ECONOMY_ERROR with 0 even though the items stay delivered to
                // the order.
                callback.accept(Result.ECONOMY_ERROR, 0);
                return;
            }
            // A separate queued write; if it fails, the failure is only logged and the payout
            // stands.
            write(() -> repository.logTransaction(order.id(), supplier.id(), TransactionType.PAYOUT,
                    order.material(), removed, payout));

            // Online buyers hear about it through the listener; offline buyers get a stored
            // DELIVERY notice instead.
            if (platform.isOnline(order.buyerId())) {
                deliveryListener.onDelivered(order, supplier, removed);
            } else {
                long now = System.currentTimeMillis();
                write(() -> repository.addNotice(order.buyerId(), new Notice(NoticeType.DELIVERY,
                        order.id(), order.material(), removed, payout, now)));
            }
            callback.accept(Result.SUCCESS, removed);
        }));
    }

    /**
     * Only the buyer may cancel, or any actor when admin is true; the remaining escrow is
     * refunded.
     */
    public void cancel(Actor actor, long orderId, boolean admin, Consumer<Result> callback) {
        Order order = active.get(orderId);
        if (order == null) { callback.accept(Result.ORDER_NOT_FOUND); return; }
        if (!admin && !order.buyerId().equals(actor.id())) {
            callback.accept(Result.NOT_OWNER);
            return;
        }
        closeWithRefund(order, OrderStatus.CANCELLED, callback);
    }

    /** Close everything past its expiry; returns how many were closed. */
    public int expireOverdue() {
        // One timestamp for the whole pass, so every order is judged against the same moment.
        long now = System.currentTimeMillis();
        int expired = 0;
        // Iterates over a copy because closeWithRefund removes orders from the map during the
        // loop.
        for (Order order : new ArrayList<>(active.values())) {
            if (order.isExpired(now)) {
                closeWithRefund(order, OrderStatus.EXPIRED, result -> {});
                // Counts closes that were started, not closes that were saved; a failed write
                // later puts the order back as active.
                expired++;
            }
        }
        return expired;
    }

    /** Close every active order as expired; returns how many were closed. */
    public int expireAllNow() {
        int n = 0;
        for (Order order : new ArrayList<>(active.values())) {
            // Every order is closed regardless of its expiry time, and each result is ignored.
            closeWithRefund(order, OrderStatus.EXPIRED, result -> {});
            n++;
        }
        return n;
    }

    /**
     * Move collectable items into the player. The removal runs on the database
     * thread and everything after it back on the main thread; whatever does not
     * fit is stored again.
     */
    public void collect(Actor player, Material material, Consumer<Result> callback) {
        // Space is measured on the main thread before the read and caps how many items the
        // repository removes; for example, 100 stored with room for 64 removes 64.
        int space = items.freeSpace(player.id(), material);
        if (space <= 0) { callback.accept(Result.INVENTORY_FULL); return; }

        UUID id = player.id();
        async(() -> {
            int removed = repository.removeCollectable(id, material, space);
            // Logged with order id 0 because the entry is not tied to one order; queued as its own
            // write so a failed log entry cannot lose the items already removed.
            if (removed > 0) write(() -> repository.logTransaction(0, id, TransactionType.COLLECT, material, removed, 0));
            return removed;
        }, removed -> {
            // A failed read ends up here too, because async then delivers the fallback 0.
            if (removed <= 0) { callback.accept(Result.NOTHING_TO_COLLECT); return; }
            // The inventory may have changed since space was measured, so give can leave some
            // items over.
            int notGiven = items.give(id, material, removed);
            // The leftovers are stored again in a write queued after the removal, so the stored
            // count ends as before minus what was actually given.
            if (notGiven > 0) write(() -> repository.addCollectable(id, material, notGiven));
            callback.accept(Result.SUCCESS);
        }, 0);
    }

    // ---- internals --------------------------------------------------------------

    /**
     * Close an order and pay back its remaining escrow. The order leaves memory
     * at once; if its row cannot be written, it is put back as active.
     */
    private void closeWithRefund(Order order, OrderStatus newStatus, Consumer<Result> callback) {
        // Refund and remaining are read before the status changes; for example, 30 left at 1.25
        // refunds 37.50.
        double refund = order.escrowRemaining();
        int remaining = order.amountRemaining();
        order.setStatus(newStatus);
        // Removed at once so no fill can reach the order while the write is pending.
        active.remove(order.id());

        CompletableFuture.runAsync(() -> {
            try {
                repository.updateOrder(order);
                repository.logTransaction(order.id(), order.buyerId(), TransactionType.REFUND,
                        order.material(), remaining, refund);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, db).whenComplete((ignored, error) -> platform.runSync(() -> {
            if (error != null) {
                platform.logger().log(Level.SEVERE,
                        "Could not close order #" + order.id() + "; it stays active.", error);
                // No refund has been paid yet, so reopening keeps the held money and the open
                // order in step.
                order.setStatus(OrderStatus.ACTIVE);
                active.put(order.id(), order);
                callback.accept(Result.STORAGE_ERROR);
                return;
            }
            // The refund is paid only after the closed status is stored.
            if (!economy.deposit(order.buyerId(), refund)) {
                // The order is closed either way; a missed refund needs a human.
                platform.logger().severe("REFUND FAILED for order #" + order.id()
                        + ": " + refund + " to " + order.buyerName() + ". Pay manually.");
                callback.accept(Result.ECONOMY_ERROR);
                return;
            }
            // Only expiries of offline buyers leave a message; cancels do not.
            if (newStatus == OrderStatus.EXPIRED && !platform.isOnline(order.buyerId())) {
                // The notice records how many items went unfilled and how much was refunded.
                long now = System.currentTimeMillis();
                write(() -> repository.addNotice(order.buyerId(), new Notice(NoticeType.EXPIRED,
                        order.id(), order.material(), remaining, refund, now)));
            }
            callback.accept(Result.SUCCESS);
        }));
    }

    /** Fire-and-forget database write; failures are logged. */
    private void write(DbTask task) {
        // Queued behind earlier work on the same executor, so it runs after writes already
        // submitted, such as a PAYOUT entry after its DELIVERY.
        db.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                platform.logger().log(Level.SEVERE, "Database write failed", e);
            }
        });
    }

    /** Read off-thread, callback on the main thread. A failed read delivers {@code fallback}. */
    private <T> void async(DbQuery<T> query, Consumer<T> callback, T fallback) {
        db.execute(() -> {
            T value;
            try {
                value = query.get();
            } catch (Exception e) {
                platform.logger().log(Level.SEVERE, "Database read failed", e);
                // The caller gets the fallback just like a real result, so a failed read and empty
                // data look the same.
                value = fallback;
            }
            T result = value;
            // Once the plugin is disabled the callback is skipped altogether.
            if (platform.isEnabled()) platform.runSync(() -> callback.accept(result));
        });
    }
}
