/*
 * Stand-in player of the stand-in server: messages are printed as "[NAME] text", menus are kept
 * as the open top inventory, permissions come from plugin.yml defaults, op and per-player switches.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    final Map<String, Boolean> permissions = new HashMap<>();
    Inventory open;
    boolean online;
    boolean played;
    boolean op;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // The same name gives the same id after a restart, as on an offline-mode server.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getUniqueId() { return id; }

    @Override public String getName() { return name; }

    @Override public boolean isOnline() { return online; }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : op || server.defaultPermissions.contains(node);
    }

    @Override
    public void sendMessage(Component message) {
        if (online) server.print(name, message);
    }

    @Override public PlayerInventory getInventory() { return inventory; }

    @Override
    public void openInventory(Inventory inventory) {
        open = inventory;
        server.out.println("* " + name + " sees menu: " + StandInServer.plain(inventory.getTitle()));
    }

    @Override public void closeInventory() { open = null; }

    @Override
    public World getWorld() {
        return (location, item) -> server.out.println("* " + item.getAmount() + " " + item.getType()
                + " dropped at " + name + "'s feet");
    }

    @Override public Location getLocation() { return new Location(getWorld(), 0, 64, 0); }
}
