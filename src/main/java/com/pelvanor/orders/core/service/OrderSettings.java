/*
 * Holds the limits and switches that request validation reads, and answers whether a material may
 * be ordered.
 */
package com.pelvanor.orders.core.service;

import java.util.Set;

import org.bukkit.Material;

/**
 * Limits and feature flags applied when validating requests.
 *
 * @param allowedMaterials what may be ordered
 * @param allowFillOwnOrders whether a buyer may fill orders they posted themselves
 */
public record OrderSettings(Set<Material> allowedMaterials, int minAmount, int maxAmount,
                            double minPricePerItem, double maxPricePerItem,
                            long expiryMillis, boolean allowFillOwnOrders) {

    /** Whether the given material may be ordered. */
    public boolean isAllowed(Material material) {
        // A null material is refused before the set lookup, so a missing material never reaches
        // contains.
        return material != null && allowedMaterials.contains(material);
    }
}
