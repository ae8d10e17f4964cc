/*
 * Checks that MoneyUtils.getBillAmounts, given cents and a count, returns ascending bill amounts
 * in cents, which can be fewer than the count.
 */
package com.calvotro.core.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class MoneyUtilsTest {

    @Test
    void billAmountsStepByTheLargestDenominationThatFitsAndEndOnTheRoundedAmount() {
        assertArrayEquals(new Long[] {1000L, 2000L, 4500L}, MoneyUtils.getBillAmounts(4700L, 3));
        assertArrayEquals(new Long[] {2000L, 4000L, 10000L}, MoneyUtils.getBillAmounts(9890L, 3));
    }

    @Test
    void billAmountsAreFewerWhenTheRoundedAmountHasFewerFiveDollarSteps() {
        assertArrayEquals(new Long[] {500L, 1000L}, MoneyUtils.getBillAmounts(1200L, 3));
        // At 2.40 no amount is expected, so the result is an empty array.
        assertArrayEquals(new Long[] {}, MoneyUtils.getBillAmounts(240L, 3));
    }
}
