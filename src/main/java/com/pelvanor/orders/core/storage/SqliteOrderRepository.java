/*
 * Stores the order board in one SQLite file through a single JDBC connection that init opens and
 * close releases, so init must run before any other method. Most methods bind their parameters,
 * run one or a few statements and map rows back into Order, Collectable and Notice values. Rows
 * whose material name Material.matchMaterial no longer recognises are dropped on read. Enums are
 * stored by name and UUIDs as strings, then parsed back on read. removeCollectable and takeNotices
 * turn off auto-commit around a read followed by writes, so each pair commits or rolls back
 * together, then turn it back on.
 */
package com.pelvanor.orders.core.storage;

import com.pelvanor.orders.core.model.Collectable;
import com.pelvanor.orders.core.model.Notice;
import com.pelvanor.orders.core.model.NoticeType;
import com.pelvanor.orders.core.model.Order;
import com.pelvanor.orders.core.model.OrderStatus;
import com.pelvanor.orders.core.model.TransactionType;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;

/**
 * {@link OrderRepository} backed by a single SQLite file via JDBC.
 *
 * <p>Uses one connection, opened in {@link #init()} with a write-ahead-log
 * journal.</p>
 */
public final class SqliteOrderRepository implements OrderRepository {

    /**
     * Location of the database file; init creates its parent folder if that folder is missing.
     */
    private final File file;
    /**
     * Null until init runs. Every query method dereferences it, and close checks for null so that
     * close can run even when init never did.
     */
    private Connection connection;

    /**
     * Only records the path; nothing is opened until init.
     */
    public SqliteOrderRepository(File file) {
        this.file = file;
    }

    @Override
    public void init() throws Exception {
        // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL
        // below; this throws ClassNotFoundException if the driver is not on the classpath.
        Class.forName("org.sqlite.JDBC");
        File parent = file.getParentFile();
        // A bare file name has no parent, so no folder is created. If the folder is missing and
        // mkdirs fails, init stops before any connection is opened.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Could not create data folder " + parent);
        }

        // The absolute path makes the database location independent of the working directory.
        // SQLite creates the file if it does not exist.
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement st = connection.createStatement()) {
            // Write-ahead logging lets readers continue while a write is in progress.
            st.execute("PRAGMA journal_mode=WAL");
            // SQLite applies this setting per connection, so it is issued every time a connection
            // is opened.
            st.execute("PRAGMA foreign_keys=ON");

            // IF NOT EXISTS on every table and index means a repeated init leaves an existing
            // schema and its rows unchanged. amount_delivered has a default, yet insertOrder
            // always supplies it.
            st.execute("""
                CREATE TABLE IF NOT EXISTS orders (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    buyer_id TEXT NOT NULL,
                    buyer_name TEXT NOT NULL,
                    material TEXT NOT NULL,
                    amount_total INTEGER NOT NULL,
                    amount_delivered INTEGER NOT NULL DEFAULT 0,
                    price_per_item REAL NOT NULL,
                    status TEXT NOT NULL,
                    created_at INTEGER NOT NULL,
                    expires_at INTEGER NOT NULL
                )""");
            // These indexes serve the status filter in loadActiveOrders and the buyer filter in
            // loadOrdersOf.
            st.execute("CREATE INDEX IF NOT EXISTS idx_orders_status ON orders(status)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_orders_buyer ON orders(buyer_id)");

            // The composite key allows one row per owner and material. The upsert in
            // addCollectable relies on this key to merge amounts into that row.
            st.execute("""
                CREATE TABLE IF NOT EXISTS collectables (
                    owner_id TEXT NOT NULL,
                    material TEXT NOT NULL,
                    amount INTEGER NOT NULL,
                    PRIMARY KEY (owner_id, material)
                )""");

            // material is the only nullable column here, which matches logTransaction accepting a
            // null material.
            st.execute("""
                CREATE TABLE IF NOT EXISTS transactions (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    order_id INTEGER NOT NULL,
                    player_id TEXT NOT NULL,
                    type TEXT NOT NULL,
                    material TEXT,
                    amount INTEGER NOT NULL,
                    money REAL NOT NULL,
                    created_at INTEGER NOT NULL
                )""");

            st.execute("""
                CREATE TABLE IF NOT EXISTS notices (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    owner_id TEXT NOT NULL,
                    type TEXT NOT NULL,
                    order_id INTEGER NOT NULL,
                    material TEXT NOT NULL,
                    amount INTEGER NOT NULL,
                    money REAL NOT NULL,
                    created_at INTEGER NOT NULL
                )""");
            // Serves takeNotices, which both selects and deletes notices by owner_id.
            st.execute("CREATE INDEX IF NOT EXISTS idx_notices_owner ON notices(owner_id)");
        }
    }

    @Override
    public List<Order> loadActiveOrders() throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT * FROM orders WHERE status = ?")) {
            // Statuses are stored by enum name, so a renamed OrderStatus constant would no longer
            // match the rows already stored.
            ps.setString(1, OrderStatus.ACTIVE.name());
            return readOrders(ps);
        }
    }

    @Override
    public List<Order> loadOrdersOf(UUID buyerId, int limit) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT * FROM orders WHERE buyer_id = ? ORDER BY created_at DESC LIMIT ?")) {
            ps.setString(1, buyerId.toString());
            // The caller's limit is bound as given; in SQLite a negative LIMIT means no limit.
            ps.setInt(2, limit);
            return readOrders(ps);
        }
    }

    @Override
    public long insertOrder(Order o) throws SQLException {
        // id is left out so AUTOINCREMENT assigns it; any id already on the passed Order is
        // ignored.
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO orders (buyer_id, buyer_name, material, amount_total, amount_delivered,
                                    price_per_item, status, created_at, expires_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, o.buyerId().toString());
            ps.setString(2, o.buyerName());
            ps.setString(3, o.material().name());
            ps.setInt(4, o.amountTotal());
            ps.setInt(5, o.amountDelivered());
            ps.setDouble(6, o.pricePerItem());
            ps.setString(7, o.status().name());
            ps.setLong(8, o.createdAt());
            ps.setLong(9, o.expiresAt());
            ps.executeUpdate();
            // The generated key is the new row id, which is returned to the caller as the order's
            // id.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getLong(1);
                }
            }
            // Reached only when the driver reports no generated key after the insert.
            throw new SQLException("No id returned for new order");
        }
    }

    @Override
    public void updateOrder(Order o) throws SQLException {
        // Only the delivered count and status are written. An id with no matching row updates
        // nothing and raises no error.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE orders SET amount_delivered = ?, status = ? WHERE id = ?")) {
            ps.setInt(1, o.amountDelivered());
            ps.setString(2, o.status().name());
            ps.setLong(3, o.id());
            ps.executeUpdate();
        }
    }

    @Override
    public void addCollectable(UUID ownerId, Material material, int amount) throws SQLException {
        // Upsert: excluded.amount is the value being inserted, so an existing row of 10 plus a new
        // 5 becomes 15 instead of failing on the primary key.
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO collectables (owner_id, material, amount) VALUES (?, ?, ?)
                ON CONFLICT(owner_id, material) DO UPDATE SET amount = amount + excluded.amount""")) {
            ps.setString(1, ownerId.toString());
            ps.setString(2, material.name());
            ps.setInt(3, amount);
            ps.executeUpdate();
        }
    }

    @Override
    public List<Collectable> loadCollectables(UUID ownerId) throws SQLException {
        List<Collectable> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT material, amount FROM collectables WHERE owner_id = ? AND amount > 0")) {
            ps.setString(1, ownerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Names were written with name(), which matchMaterial accepts. An unrecognised
                    // name is skipped, and rows at zero or below are already excluded by the
                    // query.
                    Material m = Material.matchMaterial(rs.getString("material"));
                    if (m != null) {
                        result.add(new Collectable(ownerId, m, rs.getInt("amount")));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int removeCollectable(UUID ownerId, Material material, int amount) throws SQLException {
        // Auto-commit is off so the read and the two writes below commit or roll back as one unit.
        connection.setAutoCommit(false);
        try {
            // Stays 0 when the owner has no row for this material, so the method writes nothing
            // and returns 0.
            int available = 0;
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT amount FROM collectables WHERE owner_id = ? AND material = ?")) {
                ps.setString(1, ownerId.toString());
                ps.setString(2, material.name());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        available = rs.getInt(1);
                    }
                }
            }

            // Caps the removal at what is stored: asking for 8 with 5 available removes 5 and
            // returns 5. The smaller of the two values is returned as is, and a result of zero or
            // below skips the writes.
            int removed = Math.min(available, amount);
            if (removed > 0) {
                try (PreparedStatement ps = connection.prepareStatement(
                        "UPDATE collectables SET amount = amount - ? WHERE owner_id = ? AND material = ?")) {
                    ps.setInt(1, removed);
                    ps.setString(2, ownerId.toString());
                    ps.setString(3, material.name());
                    ps.executeUpdate();
                }
                // Deletes emptied rows for every owner, not only this one, so a bucket drained to
                // 0 leaves no row behind.
                try (PreparedStatement ps = connection.prepareStatement(
                        "DELETE FROM collectables WHERE amount <= 0")) {
                    ps.executeUpdate();
                }
            }
            connection.commit();
            return removed;
        } catch (SQLException e) {
            // Undoes the partial update before the exception propagates to the caller.
            connection.rollback();
            throw e;
        } finally {
            // Restored on both success and failure, so later single statements on this connection
            // commit on their own again.
            connection.setAutoCommit(true);
        }
    }

    @Override
    public void logTransaction(long orderId, UUID playerId, TransactionType type,
                               Material material, int amount, double money) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO transactions (order_id, player_id, type, material, amount, money, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?)""")) {
            ps.setLong(1, orderId);
            ps.setString(2, playerId.toString());
            ps.setString(3, type.name());
            // A null material is stored as SQL NULL, which the nullable material column accepts.
            ps.setString(4, material == null ? null : material.name());
            ps.setInt(5, amount);
            ps.setDouble(6, money);
            // The log time is taken here in epoch milliseconds, unlike addNotice, which stores the
            // notice's own createdAt.
            ps.setLong(7, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    @Override
    public void addNotice(UUID ownerId, Notice notice) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO notices (owner_id, type, order_id, material, amount, money, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?)""")) {
            ps.setString(1, ownerId.toString());
            ps.setString(2, notice.type().name());
            ps.setLong(3, notice.orderId());
            // material() is dereferenced here, so a notice must carry a material; the column is
            // also NOT NULL.
            ps.setString(4, notice.material().name());
            ps.setInt(5, notice.amount());
            ps.setDouble(6, notice.money());
            ps.setLong(7, notice.createdAt());
            ps.executeUpdate();
        }
    }

    @Override
    public List<Notice> takeNotices(UUID ownerId) throws SQLException {
        List<Notice> result = new ArrayList<>();
        // Reading and deleting in one transaction means a notice is either returned and removed,
        // or left in place if an SQLException occurs.
        connection.setAutoCommit(false);
        try {
            // ORDER BY id returns the notices in the order they were inserted.
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT * FROM notices WHERE owner_id = ? ORDER BY id")) {
                ps.setString(1, ownerId.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Material m = Material.matchMaterial(rs.getString("material"));
                        // A notice with an unrecognised material is left out of the result, yet
                        // the DELETE below still removes it.
                        if (m == null) {
                            continue;
                        }
                        result.add(new Notice(
                                NoticeType.valueOf(rs.getString("type")),
                                rs.getLong("order_id"),
                                m,
                                rs.getInt("amount"),
                                rs.getDouble("money"),
                                rs.getLong("created_at")));
                    }
                }
            }
            // Clears every notice for this owner, including any skipped above.
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM notices WHERE owner_id = ?")) {
                ps.setString(1, ownerId.toString());
                ps.executeUpdate();
            }
            connection.commit();
            return result;
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    @Override
    public void close() {
        // Null when init never ran or failed before connecting. Errors while closing are swallowed
        // so shutdown can continue.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // failures while closing are ignored
            }
        }
    }

    /**
     * Shared by both order queries: it executes the prepared statement and maps each row into an
     * Order, skipping unknown materials.
     */
    private List<Order> readOrders(PreparedStatement ps) throws SQLException {
        List<Order> result = new ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Material material = Material.matchMaterial(rs.getString("material"));
                if (material == null) {
                    continue; // skip rows whose material is unknown
                }
                // The constructor's argument order differs from the column order: price and both
                // timestamps come before amount_delivered and status. UUID.fromString and valueOf
                // throw IllegalArgumentException on malformed stored text.
                result.add(new Order(
                        rs.getLong("id"),
                        UUID.fromString(rs.getString("buyer_id")),
                        rs.getString("buyer_name"),
                        material,
                        rs.getInt("amount_total"),
                        rs.getDouble("price_per_item"),
                        rs.getLong("created_at"),
                        rs.getLong("expires_at"),
                        rs.getInt("amount_delivered"),
                        OrderStatus.valueOf(rs.getString("status"))));
            }
        }
        return result;
    }
}
