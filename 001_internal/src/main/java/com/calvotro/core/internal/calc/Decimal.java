/*
 * Holds a number as a double plus a scale. Every constructor ends in the (double, scale) one,
 * which rounds half up, so each instance already sits at its scale. Arithmetic runs on the doubles
 * and returns a new instance at the larger operand scale, unless a scale and mode are passed.
 * Ordering, equality and hashing read only the double, and toString prints it at the scale.
 */
package com.calvotro.core.internal.calc;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * A decimal number held as a double together with its scale, the number of digits after the
 * point. Every value stands rounded half up to its scale.
 */
public class Decimal implements Comparable<Decimal> {
    /**
     * These are built with scale 0, so they print as 0, 1 and 100.
     */
    public static final Decimal ZERO = new Decimal(0L);
    public static final Decimal ONE = new Decimal(1L);
    public static final Decimal HUNDRED = new Decimal(100L);

    final double value;
    final int scale;

    public Decimal(long whole) {
        this(whole, 0);
    }

    /**
     * Example: 150 with scale 2 is 1.50.
     */
    public Decimal(long unscaled, int scale) {
        // BigDecimal.valueOf(150, 2) is 1.50, which becomes the double 1.5 and is then rounded
        // again at scale 2, leaving it unchanged.
        this(BigDecimal.valueOf(unscaled, scale).doubleValue(), scale);
    }

    /**
     * The scale is taken from the digits given, so "12.50" has scale 2.
     */
    public Decimal(String amountString) {
        this(new BigDecimal(amountString).doubleValue(), new BigDecimal(amountString).scale());
    }

    public Decimal(double dbl, int scale) {
        this.value = round(dbl, scale, RoundingMode.HALF_UP);
        this.scale = scale;
    }

    public Decimal(Decimal dval, int scale) {
        this(dval.value, scale);
    }

    /**
     * Rounds to the scale with the given mode. The double is first taken to 15 significant digits,
     * so that binary noise such as 1.2649999999999999 for 1.1 times 1.15 rounds as 1.265 does.
     */
    private static double round(double dbl, int scale, RoundingMode roundingMode) {
        // Digits beyond the fifteenth significant one are lost before setScale, so
        // 1234567890.123456 keeps only 1234567890.12346 even at scale 6.
        return BigDecimal.valueOf(dbl).round(new MathContext(15)).setScale(scale, roundingMode).doubleValue();
    }

    public Decimal add(Decimal dval) {
        return new Decimal(this.value + dval.value, Math.max(this.scale, dval.scale));
    }

    public Decimal multiply(Decimal dval) {
        // The scale is the larger one, not the sum: 1.10 times 1.15 is 1.265 at scale 2, which
        // rounds half up to 1.27.
        return new Decimal(this.value * dval.value, Math.max(this.scale, dval.scale));
    }

    public Decimal multiply(BigDecimal bdval) {
        return new Decimal(this.value * bdval.doubleValue(), Math.max(this.scale, bdval.scale()));
    }

    public Decimal multiply(long lval) {
        return new Decimal(this.value * lval, this.scale);
    }

    public Decimal multiply(Decimal dval, int newScale, RoundingMode newRoundingMode) {
        // The mode is applied here; the constructor's half-up pass then finds the value already at
        // newScale and changes nothing.
        return new Decimal(round(this.value * dval.value, newScale, newRoundingMode), newScale);
    }

    public Decimal divide(Decimal dval, int newScale, RoundingMode newRoundingMode) {
        // A zero divisor yields an infinite or NaN double, which BigDecimal.valueOf rejects with
        // NumberFormatException.
        return new Decimal(round(this.value / dval.value, newScale, newRoundingMode), newScale);
    }

    /**
     * Keeps seven decimal places, rounded half up.
     */
    public Decimal divide(Decimal dval) {
        return divide(dval, 7, RoundingMode.HALF_UP);
    }

    public Decimal setScale(int newScale, RoundingMode newRoundingMode) {
        return new Decimal(round(this.value, newScale, newRoundingMode), newScale);
    }

    public long longValue() {
        // The cast truncates toward zero: 2.99 gives 2 and -1.7 gives -1.
        return (long) this.value;
    }

    @Override
    public int compareTo(Decimal other) {
        return this.value < other.value ? -1 : (this.value > other.value ? 1 : 0);
    }

    /**
     * Equal by numeric value, whatever the scale: 0.00 equals 0.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Decimal && compareTo((Decimal) other) == 0;
    }

    @Override
    public int hashCode() {
        // 0.0 and -0.0 are equal, so both hash as 0.0.
        return Double.hashCode(this.value == 0.0 ? 0.0 : this.value);
    }

    /**
     * The plain number at its scale, e.g. -5.00.
     */
    @Override
    public String toString() {
        // The double 1.5 at scale 2 prints as 1.50, and toPlainString never uses exponent form.
        return BigDecimal.valueOf(this.value).setScale(this.scale, RoundingMode.HALF_UP).toPlainString();
    }
}
