/* Stand-in for the Paper API: what Bukkit's static methods hand on to. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    /** A player this server has seen under that name, or null. */
    OfflinePlayer getOfflinePlayerIfCached(String name);
}
