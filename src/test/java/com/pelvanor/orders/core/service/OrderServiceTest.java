/*
 * Runs OrderService against a real SQLite file in a temporary folder, with fakes for the economy,
 * the platform and item access that live in this test's own fields. A proxy around the repository
 * can make chosen methods throw, so a test can break storage at a chosen step. The executor and
 * runSync both run tasks in line, so every callback has fired by the time a service call returns,
 * and the helpers read its Result straight from the results list.
 */
package com.pelvanor.orders.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.orders.core.economy.EconomyBridge;
import com.pelvanor.orders.core.model.Actor;
import com.pelvanor.orders.core.model.NoticeType;
import com.pelvanor.orders.core.model.Order;
import com.pelvanor.orders.core.model.OrderStatus;
import com.pelvanor.orders.core.platform.Platform;
import com.pelvanor.orders.core.storage.OrderRepository;
import com.pelvanor.orders.core.storage.SqliteOrderRepository;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the order book, with the database work and the main thread run in line. */
class OrderServiceTest {

    private static final Actor BUYER = new Actor(UUID.randomUUID(), "Alice");
    private static final Actor SUPPLIER = new Actor(UUID.randomUUID(), "Bob");
    /** The failures below are logged on purpose; kept quiet so the build output stays readable. */
    private static final Logger LOG = Logger.getLogger("OrderServiceTest");

    /**
     * A new folder for each test, so every test starts with an empty database.
     */
    @TempDir
    File folder;
    private SqliteOrderRepository sqlite;
    /** Repository methods named here throw, as a broken database would. */
    private final Set<String> failing = new HashSet<>();
    /**
     * The fake economy's accounts; an id with no entry reads as 0.
     */
    private final Map<UUID, Double> balances = new HashMap<>();
    /**
     * The ids the fake platform reports as online, which decides between a live delivery message
     * and a stored notice.
     */
    private final Set<UUID> online = new HashSet<>();
    /**
     * The supplier's plain item count, the same for every player and material; removePlain lowers
     * it.
     */
    private int have;
    /**
     * What freeSpace reports for any player and material.
     */
    private int free = 64;
    /** What give finds room for: less than freeSpace said when the inventory filled up meanwhile. */
    private int room = 64;
    /**
     * Running totals of the items handed over by give and by giveOrDrop.
     */
    private int given;
    private int dropped;
    /**
     * Each callback appends here; the helpers clear it first and then read element 0.
     */
    private final List<Result> results = new ArrayList<>();
    private OrderService service;

    @BeforeEach
    void start() throws Exception {
        LOG.setUseParentHandlers(false);
        sqlite = new SqliteOrderRepository(new File(folder, "orders.db"));
        // Every repository call goes to the real SQLite repository unless its method name is in
        // failing, in which case it throws an SQLException without touching the file.
        OrderRepository repository = (OrderRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OrderRepository.class}, (proxy, method, args) -> {
                    if (failing.contains(method.getName())) throw new java.sql.SQLException("disk gone");
                    try {
                        return method.invoke(sqlite, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the repository's own exception rather than the reflection
                        // wrapper, so the service sees what SQLite threw.
                        throw e.getCause();
                    }
                });
        // This executor runs each task on the calling thread, so the database work finishes inside
        // the service call.
        service = new OrderService(platform(), repository, economy(), items(), settings(false),
                new AbstractExecutorService() {
                    public void execute(Runnable task) { task.run(); }
                    public void shutdown() {}
                    public List<Runnable> shutdownNow() { return List.of(); }
                    public boolean isShutdown() { return false; }
                    public boolean isTerminated() { return false; }
                    public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
                });
        service.start();
        // Funds the buyer only; the supplier has no entry and starts at 0.
        balances.put(BUYER.id(), 1000.0);
    }

    private static OrderSettings settings(boolean fillOwn) {
        // Logs and diamonds allowed, 1 to 2304 items, 0.01 to 10000 each, one-hour expiry; fillOwn
        // sets whether a buyer may fill their own order.
        return new OrderSettings(Set.of(Material.OAK_LOG, Material.DIAMOND), 1, 2304, 0.01, 10000,
                3_600_000, fillOwn);
    }

    private Platform platform() {
        return new Platform() {
            public void runSync(Runnable task) { task.run(); }
            public boolean isEnabled() { return true; }
            public boolean isOnline(UUID id) { return online.contains(id); }
            public Logger logger() { return LOG; }
        };
    }

    private EconomyBridge economy() {
        return new EconomyBridge() {
            public String providerName() { return "test"; }
            public boolean has(UUID id, double amount) { return balance(id) >= amount; }
            // withdraw and deposit always report success; has is the only balance check.
            public boolean withdraw(UUID id, double amount) {
                balances.put(id, balance(id) - amount);
                return true;
            }
            public boolean deposit(UUID id, double amount) {
                balances.put(id, balance(id) + amount);
                return true;
            }
            public String format(double amount) { return String.valueOf(amount); }
        };
    }

    /** One supplier's plain items, and room for the collector. */
    private ItemAccess items() {
        return new ItemAccess() {
            public int countPlain(UUID id, Material m) { return have; }
            public int removePlain(UUID id, Material m, int amount) {
                int taken = Math.min(have, amount);
                have -= taken;
                return taken;
            }
            public int freeSpace(UUID id, Material m) { return free; }
            public int give(UUID id, Material m, int amount) {
                // Places up to room items and returns the rest: with room 4 and 10 asked, 4 are
                // given and 6 returned.
                int fits = Math.min(room, amount);
                given += fits;
                return amount - fits;
            }
            // Only counts the amount; nothing is placed.
            public void giveOrDrop(UUID id, Material m, int amount) { dropped += amount; }
        };
    }

    private double balance(UUID id) {
        return balances.getOrDefault(id, 0.0);
    }

    /**
     * Returns the first Result the callback delivered for this request.
     */
    private Result create(Material material, int amount, double price, int maxActive) {
        results.clear();
        service.createOrder(BUYER, material, amount, price, maxActive, results::add);
        return results.get(0);
    }

    private Order post(int amount, double price) {
        assertEquals(Result.SUCCESS, create(Material.OAK_LOG, amount, price, 5));
        // The newest active order is the one just posted.
        return service.activeOrders(OrderService.Sort.NEWEST).get(0);
    }

    private Result fill(Actor who, long id, int requested) {
        results.clear();
        service.fill(who, id, requested, (result, amount) -> results.add(result));
        return results.get(0);
    }

    private Result cancel(Actor who, long id, boolean admin) {
        results.clear();
        service.cancel(who, id, admin, results::add);
        return results.get(0);
    }

    @Test
    void createRefusesBadRequestsBeforeTakingMoney() {
        // Each line trips one rule: no material, a material outside the allowed set, amounts 0 and
        // 2305 just outside 1 to 2304, a NaN price, prices below 0.01 and above 10000, a limit of
        // 0 active orders, and 1001 × 1 against a balance of 1000.
        assertEquals(Result.ITEM_NOT_ALLOWED, create(null, 10, 1, 5));
        assertEquals(Result.ITEM_NOT_ALLOWED, create(Material.STONE, 10, 1, 5));
        assertEquals(Result.AMOUNT_OUT_OF_RANGE, create(Material.OAK_LOG, 0, 1, 5));
        assertEquals(Result.AMOUNT_OUT_OF_RANGE, create(Material.OAK_LOG, 2305, 1, 5));
        assertEquals(Result.PRICE_OUT_OF_RANGE, create(Material.OAK_LOG, 10, Double.NaN, 5));
        assertEquals(Result.PRICE_OUT_OF_RANGE, create(Material.OAK_LOG, 10, 0.004, 5));
        assertEquals(Result.PRICE_OUT_OF_RANGE, create(Material.OAK_LOG, 1, 10000.01, 5));
        assertEquals(Result.TOO_MANY_ORDERS, create(Material.OAK_LOG, 10, 1, 0));
        assertEquals(Result.NOT_ENOUGH_MONEY, create(Material.OAK_LOG, 1001, 1, 5));
        // None of the refusals left money taken or an order posted.
        assertEquals(1000.0, balance(BUYER.id()));
        assertTrue(service.activeOrders(null).isEmpty());
    }

    @Test
    void createHoldsTheRoundedTotalAndCountsTowardsTheLimit() {
        // 1.005 rounds half up to 1.01, so 3 × 1.01 = 3.03 is held and 1000 − 3.03 = 996.97,
        // compared with a tolerance for double arithmetic.
        Order order = post(3, 1.005);
        assertEquals(1.01, order.pricePerItem());
        assertEquals(996.97, balance(BUYER.id()), 1e-9);
        // The log order already fills a limit of 1, whatever the material of the new request.
        assertEquals(Result.TOO_MANY_ORDERS, create(Material.DIAMOND, 1, 1, 1));
    }

    @Test
    void fillTakesNoMoreThanAskedHeldOrNeededAndPaysForIt() {
        Order order = post(30, 1.25);
        // Holding 40 and asking for 64, the supplier delivers only the 30 still needed, keeps 10,
        // and is paid 30 × 1.25 = 37.5.
        have = 40;
        assertEquals(Result.SUCCESS, fill(SUPPLIER, order.id(), 64));
        assertEquals(10, have);
        assertEquals(37.5, balance(SUPPLIER.id()));
        assertEquals(OrderStatus.COMPLETED, order.status());
        // A completed order leaves the active set, so another fill finds nothing.
        assertNull(service.activeOrder(order.id()));
        assertEquals(Result.ORDER_NOT_FOUND, fill(SUPPLIER, order.id(), 1));
    }

    @Test
    void fillOwnOrderOnlyWhenAllowedAndNeverWithoutItems() {
        Order order = post(10, 1);
        have = 5;
        // Refused while allow-fill-own is off; after setSettings the same request succeeds.
        assertEquals(Result.OWN_ORDER, fill(BUYER, order.id(), 5));
        service.setSettings(settings(true));
        assertEquals(Result.SUCCESS, fill(BUYER, order.id(), 5));
        // 10 held at creation, 5 paid back for 5 delivered: 1000 − 10 + 5 = 995.
        assertEquals(995.0, balance(BUYER.id()));
    }

    @Test
    void deliveryTellsAnOnlineBuyerAndLeavesANoticeForAnOfflineOne() throws Exception {
        Order order = post(10, 1);
        List<Integer> told = new ArrayList<>();
        service.setDeliveryListener((o, supplier, amount) -> told.add(amount));
        have = 10;
        online.add(BUYER.id());
        // With the buyer online, the listener hears of the 4 and no notice is stored.
        fill(SUPPLIER, order.id(), 4);
        assertEquals(List.of(4), told);
        assertTrue(sqlite.takeNotices(BUYER.id()).isEmpty());
        online.clear();
        // Once the buyer is offline, the listener is not called and a DELIVERY notice is stored
        // instead.
        fill(SUPPLIER, order.id(), 6);
        assertEquals(List.of(4), told);
        assertEquals(NoticeType.DELIVERY, sqlite.takeNotices(BUYER.id()).get(0).type());
    }

    @Test
    void cancelByOwnerOrAdminRefundsWhatIsLeft() {
        // 20 is held, leaving 980; after 4 are delivered, 6 × 2 = 12 is still held.
        Order order = post(10, 2);
        have = 4;
        fill(SUPPLIER, order.id(), 4);
        // A non-admin who isn't the buyer is refused and nothing is refunded; as admin the same
        // supplier cancels and the buyer gets 12 back, reaching 992.
        assertEquals(Result.NOT_OWNER, cancel(SUPPLIER, order.id(), false));
        assertEquals(980.0, balance(BUYER.id()));
        assertEquals(Result.SUCCESS, cancel(SUPPLIER, order.id(), true));
        assertEquals(992.0, balance(BUYER.id()));
        assertEquals(OrderStatus.CANCELLED, order.status());
        // A cancelled order is no longer found, even by its owner.
        assertEquals(Result.ORDER_NOT_FOUND, cancel(BUYER, order.id(), false));
    }

    @Test
    void expiryClosesOnlyOverdueOrdersAndNotifiesOnlyOfflineBuyers() throws Exception {
        // An expiry of −1 ms makes this order overdue the moment it is posted; the normal settings
        // give the next one an hour.
        service.setSettings(new OrderSettings(Set.of(Material.OAK_LOG), 1, 64, 0.01, 100, -1, false));
        Order overdue = post(10, 1);
        service.setSettings(settings(false));
        Order current = post(10, 1);
        online.add(BUYER.id());
        // Only the overdue order closes and its 10 come back (980 + 10 = 990); the online buyer
        // gets no stored notice.
        assertEquals(1, service.expireOverdue());
        assertEquals(OrderStatus.EXPIRED, overdue.status());
        assertTrue(current.isActive());
        assertEquals(990.0, balance(BUYER.id()));
        assertTrue(sqlite.takeNotices(BUYER.id()).isEmpty());
        online.clear();
        // expireAllNow ignores the expiry time, closes the remaining order and refunds its 10; the
        // buyer is offline now, so an EXPIRED notice is stored.
        assertEquals(1, service.expireAllNow());
        assertEquals(1000.0, balance(BUYER.id()));
        assertEquals(NoticeType.EXPIRED, sqlite.takeNotices(BUYER.id()).get(0).type());
    }

    @Test
    void storageFailuresUndoTheStepThatDependedOnThem() throws Exception {
        // When the insert fails, the buyer ends at 1000 with no active order counted towards the
        // limit.
        failing.add("insertOrder");
        assertEquals(Result.STORAGE_ERROR, create(Material.OAK_LOG, 10, 1, 5));
        assertEquals(1000.0, balance(BUYER.id()));
        assertEquals(0, service.activeCountOf(BUYER.id()));
        failing.clear();

        Order order = post(10, 1);
        have = 10;
        // With updateOrder failing, the 10 items already taken go back through giveOrDrop, the
        // supplier is not paid, and the order keeps its 10 remaining and stays active.
        failing.add("updateOrder");
        assertEquals(Result.STORAGE_ERROR, fill(SUPPLIER, order.id(), 10));
        assertEquals(10, dropped);
        assertEquals(0, balance(SUPPLIER.id()));
        assertEquals(10, order.amountRemaining());
        assertEquals(order, service.activeOrder(order.id()));

        // Cancelling meets the same failure: the order stays active and the buyer gets no refund,
        // staying at 990.
        assertEquals(Result.STORAGE_ERROR, cancel(BUYER, order.id(), false));
        assertTrue(order.isActive());
        assertEquals(order, service.activeOrder(order.id()));
        assertEquals(990.0, balance(BUYER.id()));
        failing.clear();
        // The database still holds the one active order.
        assertEquals(1, sqlite.loadActiveOrders().size());
    }

    @Test
    void collectStoresAgainWhatNoLongerFits() throws Exception {
        // 25 logs wait for the buyer to collect.
        sqlite.addCollectable(BUYER.id(), Material.OAK_LOG, 25);
        service.collect(BUYER, Material.DIAMOND, results::add);
        assertEquals(List.of(Result.NOTHING_TO_COLLECT), results);
        // freeSpace reports 10 but give fits only 4: 10 are taken from the 25, 6 come back,
        // leaving 21.
        free = 10;
        room = 4;
        service.collect(BUYER, Material.OAK_LOG, results::add);
        assertEquals(Result.SUCCESS, results.get(1));
        assertEquals(4, given);
        assertEquals(21, sqlite.loadCollectables(BUYER.id()).get(0).amount());
        // A failing transaction log doesn't stop a collect: the next 10 all fit, given reaches 14
        // and 21 − 10 = 11 remain.
        failing.add("logTransaction");
        room = 64;
        service.collect(BUYER, Material.OAK_LOG, results::add);
        assertEquals(Result.SUCCESS, results.get(2));
        assertEquals(14, given);
        assertEquals(11, sqlite.loadCollectables(BUYER.id()).get(0).amount());
    }
}
