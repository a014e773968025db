/*
 * Checks half-up rounding to cents, that NaN passes through, and that totals are computed in
 * decimal.
 */
package com.pelvanor.orders.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Money stays exact to the cent. */
class MoneyTest {

    @Test
    void roundsHalfUpToCentsAndMultipliesInDecimal() {
        assertEquals(2.68, Money.round(2.675));
        assertEquals(1.0, Money.round(1.004));
        assertTrue(Double.isNaN(Money.round(Double.NaN)));
        // In double arithmetic 3 × 0.1 is 0.30000000000000004; the total still comes out as 0.3.
        assertEquals(0.3, Money.total(3, 0.1));
        assertEquals(80.0, Money.total(64, 1.25));
    }
}
