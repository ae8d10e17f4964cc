/*
 * Checks Price's rounding to cents, its add and subtract, seven-place division, its refusal of
 * modes other than half up, and comparison and hashing by value.
 */
package com.calvotro.core.internal.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.RoundingMode;
import org.junit.jupiter.api.Test;

class PriceTest {

    @Test
    void getCentsRoundsHalfUp() {
        assertEquals(13L, new Price("0.125").getCents());
        assertEquals(-150L, new Price(-150L).getCents());
    }

    @Test
    void addAndSubtractRoundOnlyTheArgument() {
        assertEquals("1.13", new Price(100L).add(new Price("0.125")).toString());
        assertEquals("0.87", new Price(100L).subtract(new Price("0.125")).toString());
        // 0.005 is first rounded to 0.01, while the four places of 1.0001 are kept, so the sum is
        // 1.0101.
        assertEquals("1.0101", new Price("1.0001").add(new Price("0.005")).toString());
    }

    @Test
    void divideKeepsSevenPlacesAndRoundGivesCents() {
        Price third = new Price(1000L).divide(new Decimal(3L));
        assertEquals("3.3333333", third.toString());
        assertEquals("3.33", third.round().toString());
        // 1.10 times 1.15 is 1.265, which round() takes half up to 1.27.
        assertEquals("1.27", new Price("1.10").multiply(new Decimal("1.15")).round().toString());
    }

    @Test
    void setScaleAcceptsOnlyHalfUp() {
        assertThrows(IllegalArgumentException.class, () -> new Price(100L).setScale(2, RoundingMode.HALF_EVEN));
        assertThrows(IllegalArgumentException.class, () -> new Price(100L).divide(new Decimal(3L), 2, RoundingMode.DOWN));
    }

    @Test
    void comparisonsAndEqualityGoByValue() {
        assertTrue(new Price(99L).isLessThan(new Price(100L)));
        assertTrue(new Price(101L).isGreaterThan(new Price("1.00")));
        assertEquals(Decimal.ZERO, new Price("0.00"));
        // Zero times -1 can give the double -0.0, whose hash must still match ZERO's.
        assertEquals(Decimal.ZERO.hashCode(), new Price(0L).multiply(-1L).hashCode());
    }
}
