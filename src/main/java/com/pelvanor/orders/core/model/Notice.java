package com.pelvanor.orders.core.model;

import org.bukkit.Material;

/** A message waiting for a player who was offline. */
public record Notice(NoticeType type, long orderId, Material material, int amount, double money, long createdAt) {}
