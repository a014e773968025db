/*
 * Stand-in server: loads a plugin jar as Paper would (plugin.yml, main class in its own class
 * loader, data folder plugins/<name>/), registers the stand-in economy under a plugin named Vault,
 * runs a main thread of twenty ticks a second for the scheduler and takes typed lines from stdin
 * for what players do. Every message a player or the console gets is printed as "[NAME] text".
 * Not Paper: only what the plugin's jobs need.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {

    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    final Set<String> defaultPermissions = new HashSet<>();
    final PrintStream out;
    private final File root;
    private final StandInEconomy economy;
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        // Grants every node, while a Bukkit console counts as an operator and so still lacks any
        // node whose plugin.yml default is false.
        @Override public boolean hasPermission(String node) { return true; }
        @Override public void sendMessage(Component message) { print("CONSOLE", message); }
    };
    private JavaPlugin plugin;
    private volatile boolean running = true;

    /** A server whose plugins/ folder lies under root; without economy no Vault plugin is there. */
    public StandInServer(File root, boolean withEconomy, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        Logger log = Logger.getLogger("");
        Arrays.stream(log.getHandlers()).forEach(log::removeHandler);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                out.println("[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + r.getMessage()
                        + (r.getThrown() == null ? "" : " (" + r.getThrown() + ")"));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        economy = withEconomy ? new StandInEconomy() : null;
        if (withEconomy) {
            Plugin vault = new Plugin() {
                @Override public String getName() { return "Vault"; }
                @Override public boolean isEnabled() { return true; }
                @Override public Logger getLogger() { return Logger.getLogger("Vault"); }
            };
            pluginManager.addPlugin(vault);
            servicesManager.register(Economy.class, economy, vault);
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> words = List.of(args);
        String jar = words.stream().filter(a -> !a.startsWith("--")).findFirst().orElse(null);
        if (jar == null) {
            System.err.println("usage: java -jar <stand-in server jar> [--no-economy] <plugin jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), !words.contains("--no-economy"), System.out);
        server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, StandInServer.class.getClassLoader()));
        boolean echo = System.console() == null;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; server.running && (line = in.readLine()) != null; ) {
                    if (echo) server.out.println("> " + line);
                    String[] w = line.trim().split("\\s+");
                    if (w[0].equals("wait") && w.length == 2 && w[1].matches("\\d+(\\.\\d+)?")) {
                        Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                        continue;
                    }
                    String typed = line;
                    CountDownLatch done = new CountDownLatch(1);
                    server.scheduler.runTask(null, () -> {
                        try {
                            server.run(typed);
                        } finally {
                            done.countDown();
                        }
                    });
                    done.await();
                    // Lets database work that the line started come back before the next line.
                    Thread.sleep(250);
                }
            } catch (Exception e) {
                server.out.println("[server] input stopped: " + e);
            }
            server.scheduler.runTask(null, server::stop);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            server.scheduler.tick();
            Thread.sleep(50);
        }
    }

    /** Reads plugin.yml from the loader, creates the main class and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("no plugin.yml in the plugin");
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        ((Map<String, Object>) yml.getOrDefault("permissions", Map.of())).forEach((node, spec) -> {
            // Only a YAML boolean default: true is recorded here; Bukkit also honours op, not op
            // and false, and gives a node without a default to operators.
            if (spec instanceof Map<?, ?> m && Boolean.TRUE.equals(m.get("default"))) defaultPermissions.add(node);
        });
        // Only the command names are kept; Paper would also use the aliases, usage and permission
        // entries of plugin.yml, which are ignored here.
        Collection<String> commands = ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet();
        plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(root, "plugins/" + name), commands, Logger.getLogger(name));
        pluginManager.addPlugin(plugin);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Ticks for a moment, so that work handed to other threads comes back (for tests). */
    public void settle() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(5)) {
            scheduler.tick();
        }
    }

    /** Runs one typed line on the calling (main) thread; a mistyped line gets a one-line answer. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1]);
                // Quitting calls no PlayerQuitEvent, which Paper calls on each disconnect; the
                // open menu is simply dropped.
                case "quit" -> {
                    StandInPlayer p = online(w[1]);
                    p.open = null;
                    p.online = false;
                }
                case "op" -> player(w[1]).op = true;
                case "money" -> economy().set(player(w[1]).getUniqueId(), Double.parseDouble(w[2]));
                case "balance" -> out.println("[economy] " + w[1] + " has "
                        + economy().format(economy().balance(player(w[1]).getUniqueId())));
                case "stop" -> stop();
                default -> {
                    if (w[0].startsWith("/")) command(console, w);
                    else playerLine(w);
                }
            }
        } catch (RuntimeException e) {
            out.println("[server] cannot run '" + line.trim() + "': " + (e.getMessage() == null ? e : e.getMessage()));
        }
    }

    private void playerLine(String[] w) {
        if (w.length > 1 && w[1].equals("perm")) {
            player(w[0]).permissions.put(w[2], w[3].equals("on"));
            return;
        }
        StandInPlayer p = online(w[0]);
        switch (w[1]) {
            case "view" -> view(p);
            case "click" -> {
                if (p.open == null) throw new IllegalStateException(p.getName() + " has no menu open");
                int slot = Integer.parseInt(w[2]);
                if (slot < 0 || slot >= p.open.getSize() + 36) throw new IllegalArgumentException("no slot " + slot);
                pluginManager.callEvent(new InventoryClickEvent(p.open, slot, w.length > 3 && w[3].equals("shift")));
            }
            // Only clears the stored menu; Paper's closeInventory first calls an
            // InventoryCloseEvent, which no listener gets here.
            case "close" -> p.closeInventory();
            case "give" -> {
                ItemStack item = new ItemStack(material(w[2]), Integer.parseInt(w[3]));
                if (w.length > 4 && w[4].equals("named")) {
                    ItemMeta meta = item.getItemMeta();
                    meta.displayName(Component.text("Named " + item.getType()));
                    item.setItemMeta(meta);
                }
                int left = p.getInventory().addItem(item).values().stream().mapToInt(ItemStack::getAmount).sum();
                out.println("* " + p.getName() + " got " + (item.getAmount() - left) + " " + item.getType()
                        + (left > 0 ? " (" + left + " did not fit)" : ""));
            }
            case "hold" -> {
                Material m = material(w[2]);
                ItemStack[] storage = p.getInventory().getStorageContents();
                int slot = 0;
                while (slot < storage.length && (storage[slot] == null || storage[slot].getType() != m)) slot++;
                if (slot == storage.length) throw new IllegalArgumentException(p.getName() + " has no " + m);
                // Any of the 36 storage slots can become the held slot in this stub, while
                // Bukkit's setHeldItemSlot throws for a slot outside the hotbar range 0 to 8.
                p.getInventory().setHeldItemSlot(slot);
                out.println("* " + p.getName() + " holds " + m);
            }
            case "inv" -> {
                out.println("* inventory of " + p.getName() + ":");
                ItemStack[] storage = p.getInventory().getStorageContents();
                for (int i = 0; i < storage.length; i++) if (storage[i] != null) out.println("  " + i + ": " + describe(storage[i]));
            }
            default -> {
                if (w[1].startsWith("/")) command(p, Arrays.copyOfRange(w, 1, w.length));
                else throw new IllegalArgumentException("unknown action " + w[1]);
            }
        }
    }

    private void command(CommandSender sender, String[] w) {
        String label = w[0].substring(1);
        PluginCommand command = plugin != null && plugin.isEnabled() ? plugin.getCommand(label) : null;
        // Only the loaded plugin's commands are found, by their exact label; Paper also resolves
        // aliases and has its own built-in commands, which here all get the Unknown command
        // answer.
        if (command == null) sender.sendMessage(Component.text("Unknown command /" + label));
        else command.execute(sender, label, Arrays.copyOfRange(w, 1, w.length));
    }

    private void view(StandInPlayer p) {
        if (p.open == null) throw new IllegalStateException(p.getName() + " has no menu open");
        out.println("* " + p.getName() + " sees menu: " + plain(p.open.getTitle()));
        for (int i = 0; i < p.open.getSize(); i++) {
            if (p.open.getItem(i) != null) out.println("  " + i + ": " + describe(p.open.getItem(i)));
        }
    }

    private static String describe(ItemStack item) {
        String text = item.getType() + " x" + item.getAmount();
        if (!item.hasItemMeta()) return text;
        ItemMeta meta = item.getItemMeta();
        if (meta.displayName() != null) text += " \"" + plain(meta.displayName()) + "\"";
        if (meta.lore() != null) for (Component line : meta.lore()) text += " | " + plain(line);
        return text;
    }

    private void join(String name) {
        StandInPlayer p = player(name);
        if (p.online) throw new IllegalStateException(name + " is online already");
        p.online = true;
        p.played = true;
        out.println("* " + name + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    public void stop() {
        if (plugin != null) pluginManager.disablePlugin(plugin);
        running = false;
        out.println("[server] stopped");
    }

    private StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name));
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null || !p.online) throw new IllegalStateException(name + " is not online");
        return p;
    }

    private StandInEconomy economy() {
        if (economy == null) throw new IllegalStateException("this server runs without an economy");
        return economy;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("no material " + name);
        return m;
    }

    static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    void print(String name, Component message) { out.println("[" + name + "] " + plain(message)); }

    @Override public PluginManager getPluginManager() { return pluginManager; }

    @Override public ServicesManager getServicesManager() { return servicesManager; }

    @Override public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public org.bukkit.entity.Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.online && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst()
                .map(OfflinePlayer.class::cast).orElseGet(() -> new OfflinePlayer() {
                    @Override public UUID getUniqueId() { return id; }
                    @Override public String getName() { return null; }
                    @Override public boolean isOnline() { return false; }
                });
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.played ? p : null;
    }
}
