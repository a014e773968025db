/*
 * Checks SqliteOrderRepository against a real database file in a JUnit temporary folder, opening a
 * new repository before each test and closing it after. Each test writes through the repository
 * and reads the data back: orders with their delivered counts and status, collectables summed per
 * player and material, and notices that are handed out once. The order test closes and reopens
 * halfway, so its checks see only what reached the file.
 */
package com.pelvanor.orders.core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.orders.core.model.Collectable;
import com.pelvanor.orders.core.model.Notice;
import com.pelvanor.orders.core.model.NoticeType;
import com.pelvanor.orders.core.model.Order;
import com.pelvanor.orders.core.model.OrderStatus;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What goes into the SQLite file comes back out the same, after a reopen too. */
class SqliteOrderRepositoryTest {

    private final UUID alice = UUID.randomUUID();
    @TempDir
    File folder;
    private SqliteOrderRepository repository;

    @BeforeEach
    void open() throws Exception {
        repository = new SqliteOrderRepository(new File(folder, "data/orders.db"));
        repository.init();
    }

    @AfterEach
    void close() {
        repository.close();
    }

    /**
     * Every order here is Alice's: 64 oak logs at 1.25 each, expiring 1000 after createdAt. The id
     * 0 passed in is not kept; tests use the id that insertOrder returns.
     */
    private long insert(long createdAt) throws Exception {
        return repository.insertOrder(new Order(0, alice, "Alice", Material.OAK_LOG, 64, 1.25,
                createdAt, createdAt + 1000, 0, OrderStatus.ACTIVE));
    }

    @Test
    void ordersKeepTheirFieldsAndOnlyOpenOnesLoadAsActive() throws Exception {
        long first = insert(100);
        long second = insert(200);
        // Delivering all 64 of the second order should complete it and drop it from the active
        // list.
        Order done = repository.loadActiveOrders().stream().filter(o -> o.id() == second).findFirst().orElseThrow();
        done.addDelivered(64);
        repository.updateOrder(done);
        // With the second order done, get(0) can only be the first order, which then gets 10
        // delivered.
        Order part = repository.loadActiveOrders().get(0);
        part.addDelivered(10);
        repository.updateOrder(part);

        // open() builds a new repository on the same file, so the checks below read stored rows,
        // not objects from before.
        repository.close();
        open();
        List<Order> active = repository.loadActiveOrders();
        assertEquals(1, active.size());
        Order loaded = active.get(0);
        // createdAt 100 gives expiresAt 100 + 1000 = 1100, and 10 of the 64 are delivered.
        assertEquals(List.of(first, alice, "Alice", Material.OAK_LOG, 64, 1.25, 100L, 1100L, 10),
                List.of(loaded.id(), loaded.buyerId(), loaded.buyerName(), loaded.material(), loaded.amountTotal(),
                        loaded.pricePerItem(), loaded.createdAt(), loaded.expiresAt(), loaded.amountDelivered()));
        // Asked with 1, only one of Alice's two orders comes back, and it must be the completed
        // second one.
        List<Order> mine = repository.loadOrdersOf(alice, 1);
        assertEquals(1, mine.size());
        assertEquals(OrderStatus.COMPLETED, mine.get(0).status());
        assertTrue(repository.loadOrdersOf(UUID.randomUUID(), 45).isEmpty());
    }

    @Test
    void collectablesMergeAndAreRemovedNoFurtherThanStored() throws Exception {
        repository.addCollectable(alice, Material.OAK_LOG, 20);
        repository.addCollectable(alice, Material.OAK_LOG, 5);
        repository.addCollectable(alice, Material.DIAMOND, 3);
        assertEquals(2, repository.loadCollectables(alice).size());
        assertTrue(repository.loadCollectables(alice).contains(new Collectable(alice, Material.OAK_LOG, 25)));
        // The two oak log adds merged into 25. Taking 10 leaves 15, asking for 64 yields only
        // those 15, a third try yields 0, and the emptied row is no longer listed.
        assertEquals(10, repository.removeCollectable(alice, Material.OAK_LOG, 10));
        assertEquals(15, repository.removeCollectable(alice, Material.OAK_LOG, 64));
        assertEquals(0, repository.removeCollectable(alice, Material.OAK_LOG, 64));
        assertEquals(List.of(new Collectable(alice, Material.DIAMOND, 3)), repository.loadCollectables(alice));
    }

    @Test
    void noticesComeBackInOrderAndOnlyOnce() throws Exception {
        Notice delivery = new Notice(NoticeType.DELIVERY, 1, Material.OAK_LOG, 10, 12.5, 100);
        Notice expired = new Notice(NoticeType.EXPIRED, 2, Material.DIAMOND, 3, 7.5, 200);
        repository.addNotice(alice, delivery);
        repository.addNotice(alice, expired);
        // An unknown player gets nothing and leaves Alice's notices alone; hers come back in the
        // order they were added, then are gone.
        assertTrue(repository.takeNotices(UUID.randomUUID()).isEmpty());
        assertEquals(List.of(delivery, expired), repository.takeNotices(alice));
        assertTrue(repository.takeNotices(alice).isEmpty());
    }
}
