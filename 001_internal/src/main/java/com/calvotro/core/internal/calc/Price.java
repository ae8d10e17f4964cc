/*
 * Represents a money amount as a Decimal subtype whose arithmetic returns Price, and divide and
 * setScale accept only HALF_UP rounding. Multiplication and division keep full precision, at the
 * larger scale or at a requested scale. add and subtract first round their argument to two places,
 * while the fractional-cent variants skip that rounding. round brings any result back to two
 * places, which Calc does after each multiply or divide.
 */
package com.calvotro.core.internal.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Price extends Decimal {
    public static final Decimal HUNDRED = new Decimal(100L);

    /**
     * Produces a seven-place HALF_UP quotient, the same precision Calc uses for ratios.
     */
    public static Price divideFixedScale(Price dividend, Decimal divisor) {
        return dividend.divide(divisor, 7, RoundingMode.HALF_UP);
    }

    public final static Price ZERO = new Price(0L);

    public Price(long cents) {
        super(cents, 2);
    }

    public Price(String amountString) {
        super(amountString);
    }

    public Price(double dbl, int scale) {
        super(dbl, scale);
    }

    public Price(Price pval, int scale) {
        super(pval, scale);
    }

    public Price(Decimal dval, int newScale) {
        super(dval, newScale);
    }

    /**
     * Multiplies by 100 at scale 0 with HALF_UP and takes the long value, so 12.34 becomes 1234.
     */
    public long getCents() {
        return this.multiply(HUNDRED, 0, RoundingMode.HALF_UP).longValue();
    }

    /**
     * Returns the unrounded product of the raw values at the larger of the two scales; a scale-2
     * Price times a seven-place ratio comes out at scale 7.
     */
    @Override
    public Price multiply(Decimal dval) {
        return new Price(this.value * dval.value, Math.max(this.scale, dval.scale));
    }

    @Override
    public Price multiply(BigDecimal bdval) {
        return new Price(this.value * bdval.doubleValue(), Math.max(this.scale, bdval.scale()));
    }

    /**
     * Any rounding mode other than HALF_UP throws IllegalArgumentException; the quotient of the
     * raw values is stored at the requested scale.
     */
    @Override
    public Price divide(Decimal dval, int newScale, RoundingMode newRoundingMode) {
        if (newRoundingMode != RoundingMode.HALF_UP) throw new IllegalArgumentException();
        return new Price(this.value / dval.value, newScale);
    }

    @Override
    public Price divide(Decimal n) {
        return divideFixedScale(this, n);
    }

    /**
     * Only the argument is rounded to two places before adding; this value keeps its own scale.
     */
    public Price add(Price p) {
        Price rounded = round(p);
        return new Price(this.value + rounded.value, Math.max(this.scale, rounded.scale));
    }

    public Price subtract(Price p) {
        Price rounded = round(p);
        return new Price(this.value - rounded.value, Math.max(this.scale, rounded.scale));
    }

    /**
     * Neither side is rounded; the result keeps the larger scale.
     */
    public Price addFractionalCents(Price p) {
        return new Price(this.value + p.value, Math.max(this.scale, p.scale));
    }

    public Price subtractFractionalCents(Price p) {
        return new Price(this.value - p.value, Math.max(this.scale, p.scale));
    }

    /**
     * Returns this same instance when the scale already matches; otherwise builds a new Price at
     * the new scale.
     */
    @Override
    public Price setScale(int newScale, RoundingMode newRoundingMode) {
        if (newRoundingMode != RoundingMode.HALF_UP) {
            throw new IllegalArgumentException("RoundingMode.HALF_UP is the only accepted rounding mode");
        }

        if (this.scale == newScale) {
            return this;
        }

        return new Price(this, newScale);
    }

    public boolean isLessThan(Price other) {
        return this.compareTo(other) < 0;
    }

    public boolean isGreaterThan(Price other) {
        return this.compareTo(other) > 0;
    }

    public Price round() {
        return setScale(2, RoundingMode.HALF_UP);
    }

    public static Price round(Price n) {
        return n.round();
    }
}
