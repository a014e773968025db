/*
 * Drives the whole plugin through StandInServer. Each test starts a server on a temporary folder,
 * feeds it typed lines such as joins, clicks, permission changes and commands, and then searches
 * the printed text for messages, menu contents and balances. play clears the shared output buffer
 * before each batch, so an assertion sees only what that batch printed. restart stops the server
 * and starts a new one on the same folder, which is how tests check stored orders, config edits
 * and what offline players are told on their next join.
 */
package com.pelvanor.orders.lite;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.orders.core.model.Actor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Every job of the board, played as typed lines on the stand-in server that loads the plugin. */
class JobsTest {

    @TempDir
    File root;
    /**
     * Collects everything the server prints, across restarts too; only play clears it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;
    private OrdersLitePlugin plugin;

    /**
     * Every test begins with Alice and Bob joined and Alice holding $100, the balance that later
     * money checks count from.
     */
    @BeforeEach
    void start() throws Exception {
        start(root, true);
        play("join Alice", "join Bob", "money Alice 100");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private void start(File folder, boolean economy) throws Exception {
        // The PrintStream writes UTF-8 and flushes on each line, so reading the buffer as UTF_8
        // shows all output so far.
        server = new StandInServer(folder, economy, new PrintStream(out, true, UTF_8));
        plugin = (OrdersLitePlugin) server.load(getClass().getClassLoader());
    }

    /**
     * Reuses root, so config.yml, messages.yml and orders.db carry over. out is not cleared, so
     * startup lines stay readable until the next play.
     */
    private void restart() throws Exception {
        server.stop();
        start(root, true);
    }

    /** Runs the lines, letting the database answer after each, and returns what they printed. */
    private String play(String... lines) throws InterruptedException {
        out.reset();
        for (String line : lines) {
            server.run(line);
            server.settle();
        }
        return out.toString(UTF_8);
    }

    /** Posts 64 of the item at that slot of the item picker, at the default $1.00 each. */
    private String post(String who, int itemSlot) throws InterruptedException {
        // 64 at $1.00 costs $64.00, the amount the money checks below subtract for each post.
        return play(who + " /orders", who + " click 49", who + " click " + itemSlot, who + " click 40");
    }

    private Path config() {
        return root.toPath().resolve("plugins/OrdersLite/config.yml");
    }

    private void setConfig(String key, String value) throws Exception {
        // The (?m) flag makes ^ and $ match at each line, so only a line starting with the key at
        // column 0 is rewritten. The key is read as a regex, and a key missing from the file
        // leaves it unchanged.
        Files.writeString(config(), Files.readString(config()).replaceAll("(?m)^" + key + ":.*$", key + ": " + value));
    }

    @Test
    void startWritesTheDefaultsAndAnswersOrders() throws Exception {
        for (String file : new String[] {"config.yml", "messages.yml", "orders.db"}) {
            assertTrue(new File(root, "plugins/OrdersLite/" + file).isFile(), file);
        }
        assertTrue(play("/orders").contains("[CONSOLE] Only players can open the order board."));
        assertTrue(play("Alice /orders").contains("* Alice sees menu: Supply Board"));

        server.stop();
        // A second server, in a new folder and with no economy, must start without taking the
        // /orders command.
        start(new File(root, "bare"), false);
        // The startup lines are read before play, since play clears the buffer first.
        String printed = out.toString(UTF_8) + play("/orders");
        assertTrue(printed.contains("No economy found"), printed);
        assertTrue(printed.contains("[CONSOLE] Unknown command /orders"), printed);
    }

    @Test
    void boardListsNewestFirstSortsByPriceAndPages() throws Exception {
        // Posts an oak log order priced above stone, as the sort check shows, then a stone order
        // at $1.00.
        play("money Alice 1000", "Alice /orders", "Alice click 49", "Alice click 8", "Alice click 32", "Alice click 40");
        post("Alice", 0);
        String board = play("Bob /orders", "Bob view");
        // Newest first puts the later stone order in slot 0 and the oak log in slot 1.
        assertTrue(board.contains("  0: STONE x1 \"Stone\" | Buyer: Alice | Wanted: 64 of 64 | Price: $1.00 each"
                + " | Time left: 6d 23h"), board);
        assertTrue(board.contains("  1: OAK_LOG"), board);
        String sorted = play("Bob click 47", "Bob view");
        assertTrue(sorted.contains("Sort: Highest price") && sorted.contains("  0: OAK_LOG"), sorted);

        // Alice's id as offline-mode servers derive it from her name, which the test expects the
        // server gave her on join.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(UTF_8));
        for (int i = 0; i < 44; i++) {
            // Forty-four dirt orders through the service make 46 open orders, enough for a second
            // page.
            plugin.orders().createOrder(new Actor(alice, "Alice"), Material.DIRT, 1, 0.5, 50, r -> { });
        }
        server.settle();
        assertTrue(play("Bob /orders", "Bob view").contains("  53: ARROW x1 \"Next page\""));
        String second = play("Bob click 53", "Bob view");
        // Page one lists slots 0 to 44, so of 46 orders listed newest first only the oldest, the
        // oak log, reaches page two. This also shows that reopening the board brought back
        // newest-first order.
        assertTrue(second.contains("  0: OAK_LOG") && second.contains("  45: ARROW x1 \"Previous page\""), second);
        assertFalse(second.contains("  1: "), second);
    }

    @Test
    void createOrderStepsClampsAndHoldsTheMoney() throws Exception {
        // Slot 53 of the picker turns to the next page, where leather comes first; slot 45 goes
        // back, and slot 8 then picks oak log.
        play("Alice /orders", "Alice click 49");
        assertTrue(play("Alice click 53", "Alice view").contains("  0: LEATHER x1 \"Leather\""));
        String menu = play("Alice click 45", "Alice click 8", "Alice click 16 shift", "Alice click 16 shift",
                "Alice click 16 shift", "Alice click 16 shift", "Alice view");
        // Four shift-clicks on slot 16 must stop at 2304 (36 × 64), the upper clamp.
        assertTrue(menu.contains("\"Amount: 2304\""), menu);
        menu = play("Alice click 10 shift", "Alice click 10 shift", "Alice click 10 shift", "Alice click 10 shift",
                "Alice click 15", "Alice click 32", "Alice click 30 shift", "Alice view");
        assertTrue(menu.contains("\"Amount: 17\"") && menu.contains("\"Price: $0.10 each\""), menu);
        menu = play("Alice click 33", "Alice click 40", "balance Alice");
        // Slot 33 raises $0.10 to $1.10. Then 17 × $1.10 = $18.70 is held, leaving 100 − 18.70 =
        // $81.30.
        assertTrue(menu.contains("[Alice] Order posted: 17x Oak Log at $1.10 each."), menu);
        assertTrue(menu.contains("[economy] Alice has $81.30"), menu);
    }

    @Test
    void createOrderRefusals() throws Exception {
        play("Alice perm supplyboard.create off", "Alice /orders");
        assertTrue(play("Alice click 49").contains("[Alice] You do not have permission to do that."));
        play("Alice perm supplyboard.create on", "money Alice 10");
        // $10 cannot cover 64 × $1.00.
        assertTrue(post("Alice", 8).contains("[Alice] You do not have enough money for this order."));

        play("money Alice 1000");
        for (int slot = 0; slot < 5; slot++) post("Alice", slot);
        String refused = post("Alice", 5) + play("balance Alice");
        assertTrue(refused.contains("[Alice] You have too many active orders."), refused);
        // The sixth post is refused and charges nothing: 1000 − 5 × 64 = $680.
        assertTrue(refused.contains("[economy] Alice has $680.00"), refused);
    }

    @Test
    void fillPaysTheSellerTakesPlainItemsAndTellsTheBuyer() throws Exception {
        post("Alice", 8);
        // Bob holds 40 plain logs and 5 named ones. Only the plain 40 go in, paid at 40 × $1.00 =
        // $40.00, and the named 5 stay with him, leaving 64 − 40 = 24 wanted.
        String filled = play("Bob give OAK_LOG 40", "Bob give OAK_LOG 5 named", "Bob /orders", "Bob click 0",
                "Bob click 33", "balance Bob", "Bob inv");
        assertTrue(filled.contains("[Alice] Bob delivered 40x Oak Log to your order #1."), filled);
        assertTrue(filled.contains("[Bob] You delivered 40x Oak Log and were paid $40.00."), filled);
        assertTrue(filled.contains("[economy] Bob has $40.00"), filled);
        assertTrue(filled.contains("OAK_LOG x5 \"Named OAK_LOG\"") && !filled.contains("OAK_LOG x40"), filled);
        assertTrue(play("Bob /orders", "Bob view").contains("Wanted: 24 of 64"));
    }

    @Test
    void fillRefusals() throws Exception {
        post("Alice", 8);
        // Refusals are checked in this order: Alice's own order, then Bob with no matching items,
        // then a missing permission, then an order expired from the console while Bob's menu is
        // still open.
        assertTrue(play("Alice give OAK_LOG 10", "Alice /orders", "Alice click 0", "Alice click 33")
                .contains("[Alice] You cannot fill your own order."));
        assertTrue(play("Bob /orders", "Bob click 0", "Bob click 33")
                .contains("[Bob] You have no matching items for this order."));
        assertTrue(play("Bob give OAK_LOG 10", "Bob perm supplyboard.fill off", "Bob click 33")
                .contains("[Bob] You do not have permission to do that."));
        play("Bob perm supplyboard.fill on", "/orders expireall");
        assertTrue(play("Bob click 33").contains("[Bob] That order is gone."));
    }

    @Test
    void cancelRefundsTheRemainingEscrow() throws Exception {
        post("Alice", 8);
        play("Bob give OAK_LOG 16", "Bob /orders", "Bob click 0", "Bob click 33");
        String confirm = play("Alice /orders", "Alice click 51", "Alice click 0", "Alice view");
        // Bob filled 16, so the refund offered is the unfilled 48 × $1.00. Slot 51 lists Alice's
        // own orders, and slot 0 opens this one.
        assertTrue(confirm.contains("Cancel the Oak Log order and get $48.00 back?"), confirm);
        String done = play("Alice click 15", "balance Alice", "Alice view");
        assertTrue(done.contains("[Alice] Order cancelled; the remaining money was refunded."), done);
        // Alice had 100 − 64 = $36.00 after posting; adding the $48.00 refund gives $84.00.
        assertTrue(done.contains("[economy] Alice has $84.00") && done.contains("Status: Cancelled"), done);
    }

    @Test
    void collectGivesWhatFitsAndKeepsTheRest() throws Exception {
        post("Alice", 8);
        // Alice's own 54 logs and 2240 dirt, which is 35 stacks of 64, are meant to leave room for
        // only 10 more logs. Collecting the 64 delivered logs tops her stack up to 64 and leaves
        // 54 to collect.
        play("Bob give OAK_LOG 64", "Bob /orders", "Bob click 0", "Bob click 33", "Alice give OAK_LOG 54",
                "Alice give DIRT 2240");
        String collected = play("Alice /orders", "Alice click 51", "Alice click 36", "Alice inv", "Alice view");
        assertTrue(collected.contains("[Alice] You collected your Oak Log.") && collected.contains("OAK_LOG x64"),
                collected);
        assertTrue(collected.contains("  36: OAK_LOG x1 \"54x Oak Log\""), collected);
        // A second try, with no room left, gives the full-inventory message.
        assertTrue(play("Alice click 36").contains("[Alice] Your inventory is full."));
    }

    @Test
    void timerExpiresOverdueOrdersAndTellsTheOfflineBuyer() throws Exception {
        // An expiry of 0 minutes makes the order due at once. The one-hour check interval keeps it
        // from expiring before Alice has quit.
        setConfig("order-expiry-minutes", "0");
        setConfig("expiry-check-seconds", "3600");
        restart();
        play("join Alice", "money Alice 100");
        post("Alice", 8);
        play("quit Alice");
        // A one-second interval lets the check run during the settle after the next restart, while
        // Alice is offline.
        setConfig("expiry-check-seconds", "1");
        restart();
        server.settle();
        String joined = play("join Alice", "balance Alice");
        assertTrue(joined.contains("[Alice] Your order #1 for Oak Log expired with 64 unfilled; $64.00 was refunded."),
                joined);
        // $64.00 is the refund alone: the test expects the balance from before the restart not to
        // carry over.
        assertTrue(joined.contains("[economy] Alice has $64.00"), joined);
    }

    @Test
    void offlineBuyerHearsOfDeliveriesOnJoinOnce() throws Exception {
        post("Alice", 8);
        play("quit Alice", "Bob give OAK_LOG 20", "Bob /orders", "Bob click 0", "Bob click 33");
        restart();
        String joined = play("join Alice");
        // The delivery notice waits for her join after a restart, and 20 × $1.00 gives the $20.00
        // shown.
        assertTrue(joined.contains("[Alice] While you were away, 20x Oak Log were delivered to your order #1 for $20.00."),
                joined);
        assertFalse(play("quit Alice", "join Alice").contains("While you were away"));
    }

    @Test
    void adminViewsAndCancelsAnotherPlayersOrder() throws Exception {
        post("Alice", 8);
        // Viewing another player's orders needs a permission that Bob lacks until he is made op.
        assertTrue(play("Bob /orders view Alice").contains("[Bob] You do not have permission to do that."));
        assertTrue(play("op Bob", "Bob /orders view Carol").contains("[Bob] No player named Carol has played here."));
        String view = play("Bob /orders view Alice", "Bob view");
        assertTrue(view.contains("* Bob sees menu: Orders of Alice") && view.contains("Status: Active"), view);
        String done = play("Bob click 0", "Bob click 15", "balance Alice");
        // Alice's $36.00 after posting, plus the full $64.00 refund for the unfilled order, gives
        // back $100.00.
        assertTrue(done.contains("[Bob] Order cancelled") && done.contains("[economy] Alice has $100.00"), done);
    }

    @Test
    void adminExpiresEveryOrder() throws Exception {
        play("money Alice 200");
        post("Alice", 8);
        post("Alice", 0);
        assertTrue(play("Bob /orders expireall").contains("[Bob] You do not have permission to do that."));
        String done = play("/orders expireall", "balance Alice", "Bob /orders", "Bob view");
        assertTrue(done.contains("[CONSOLE] Expired 2 active orders"), done);
        // Alice paid $64.00 twice out of $200.00 and got both back; the board then has no open
        // orders.
        assertTrue(done.contains("[economy] Alice has $200.00") && done.contains("No open orders"), done);
    }

    @Test
    void adminReloadAppliesNewSettingsAndTexts() throws Exception {
        // Alice picks oak log before the reload but confirms after it, so her post is checked
        // against the new list.
        play("Alice /orders", "Alice click 49", "Alice click 8");
        // Removes only this exact line, with a two-space indent and a newline. Other spacing or
        // line endings would leave the file unchanged.
        Files.writeString(config(), Files.readString(config()).replace("  - OAK_LOG\n", ""));
        Path messages = root.toPath().resolve("plugins/OrdersLite/messages.yml");
        Files.writeString(messages, Files.readString(messages).replace("That item cannot be ordered.", "Not on the list."));
        assertTrue(play("/orders reload").contains("[CONSOLE] config.yml and messages.yml were reloaded."));
        assertTrue(play("Alice click 40").contains("[Alice] Not on the list."));
        String picker = play("Alice /orders", "Alice click 49", "Alice view");
        // With oak log gone, spruce log moves up into picker slot 8.
        assertTrue(picker.contains("  8: SPRUCE_LOG"), picker);
    }

    @Test
    void stopWaitsForTheLastWritesAndARestartShowsEverything() throws Exception {
        post("Alice", 8);
        play("Bob give OAK_LOG 10", "Bob /orders", "Bob click 0");
        // This click runs without settle, so its fill may still be writing when restart stops the
        // server.
        server.run("Bob click 33");
        restart();
        // Read straight from out, which restart does not clear, so it holds the new server's
        // startup lines.
        assertTrue(out.toString(UTF_8).contains("1 active orders loaded"));
        String mine = play("join Alice", "Alice /orders", "Alice click 51", "Alice view");
        // The 10 delivered and the 10 logs waiting for Alice both survived the restart.
        assertTrue(mine.contains("Delivered: 10 of 64") && mine.contains("  36: OAK_LOG x1 \"10x Oak Log\""), mine);
    }
}
