/*
 * Implements Platform on the Bukkit server for the one plugin it was built with.
 */
package com.pelvanor.orders.core.platform;

import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class BukkitPlatform implements Platform {

    private final Plugin plugin;

    public BukkitPlatform(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runSync(Runnable task) {
        // A task submitted after the plugin is disabled is dropped silently instead of going to
        // the scheduler.
        if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, task);
    }

    @Override public boolean isEnabled() { return plugin.isEnabled(); }

    @Override
    public boolean isOnline(UUID playerId) {
        // Online means Bukkit can find a player object for this id.
        return Bukkit.getPlayer(playerId) != null;
    }

    @Override public Logger logger() { return plugin.getLogger(); }
}
