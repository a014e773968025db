/*
 * Lets the service count, take and give items by player id without touching inventories itself.
 * All values are item counts, and give returns how many did not fit.
 */
package com.pelvanor.orders.core.service;

import java.util.UUID;

import org.bukkit.Material;

/** Player inventories, behind an interface. */
public interface ItemAccess {

    int countPlain(UUID playerId, Material material);

    int removePlain(UUID playerId, Material material, int amount);

    int freeSpace(UUID playerId, Material material);

    int give(UUID playerId, Material material, int amount);

    void giveOrDrop(UUID playerId, Material material, int amount);
}
