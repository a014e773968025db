package com.pelvanor.orders.core.model;

import java.util.UUID;

import org.bukkit.Material;

/** Items earned from fills that were not picked up yet. */
public record Collectable(UUID ownerId, Material material, int amount) {}
