/*
 * Rounds money to two decimal places, half-up, through BigDecimal, so stored and charged amounts
 * match to the cent.
 */
package com.pelvanor.orders.core.service;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Money amounts rounded to cents. */
public final class Money {

    private Money() {}

    /** Round to cents; non-finite values are returned unchanged. */
    public static double round(double amount) {
        if (!Double.isFinite(amount)) return amount;
        // BigDecimal.valueOf uses the double's shortest decimal form, so 2.675 becomes 2.68 here
        // rather than rounding down.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** Price times amount, rounded to cents. */
    public static double total(int amount, double pricePerItem) {
        // Multiplying in decimal keeps, for example, 3 items at 0.1 each at exactly 0.3 rather
        // than 0.30000000000000004.
        return BigDecimal.valueOf(pricePerItem)
                .multiply(BigDecimal.valueOf(amount))
                .setScale(2, RoundingMode.HALF_UP)
                .doubleValue();
    }
}
