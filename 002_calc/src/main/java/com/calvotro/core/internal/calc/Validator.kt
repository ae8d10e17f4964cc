/*
 * Gives Calc each order and line value through a getter that falls back to a default when the
 * value is null. Every percentage passes through validatePercent, which warns and returns the
 * default outside 0..100. getPrice likewise zeroes a negative price unless the line allows it. The
 * logger may be null, and then warnings are dropped.
 */
package com.calvotro.core.internal.calc

import com.calvotro.core.internal.calc.Calc.LineItem
import com.calvotro.core.internal.calc.Calc.Logger
import com.calvotro.core.internal.calc.Calc.Order

/**
 * Reads the values of an order and its line items for Calc, with a default for each missing value.
 * Percentages outside 0..100 and negative prices that a line does not allow are warned about
 * through the logger and replaced by their defaults.
 */
class Validator(private val order: Order, private val log: Logger?) {

  fun getPrice(line: LineItem): Price {
    // A Java implementation may return null despite the declared type.
    val price: Price = (line.price as Price?) ?: return Price.ZERO
    // A price of exactly zero passes; anything below zero is kept only when the line allows
    // negatives.
    if (price.isLessThan(Price.ZERO) && !line.allowNegativePrice()) {
      log?.warn("Negative price $price on a line item that does not allow one.  Using 0 instead.")
      return Price.ZERO
    }
    return price
  }

  fun getUnitQuantity(line: LineItem): Decimal = line.unitQuantity ?: Decimal.ONE

  fun getModification(line: LineItem): Price = line.modification ?: Price.ZERO

  fun getLineAmountDiscount(line: LineItem): Price = line.amountDiscount ?: Price.ZERO

  /**
   * A null split percent means the whole line.
   */
  fun getSplitPercent(line: LineItem): Decimal = validatePercent(line.splitPercent, Decimal.HUNDRED, "split percent")

  /**
   * Each entry is checked alone, so one bad entry becomes 0 and drops out while the rest still
   * apply; a null list gives an empty one.
   */
  fun getLinePercentDiscounts(line: LineItem): List<Decimal> =
    line.percentDiscounts.orEmpty().map { validatePercent(it, Decimal.ZERO, "line item percent discount") }

  /**
   * This is computed on each read, so a bad entry warns again every time the property is used.
   */
  val orderPercentDiscounts: List<Decimal>
    get() = order.percentDiscounts.orEmpty().map { validatePercent(it, Decimal.ZERO, "order percent discount") }

  val comboDiscount: Price get() = order.comboDiscount ?: Price.ZERO

  val orderAmountDiscount: Price get() = order.amountDiscount ?: Price.ZERO

  val percentServiceCharge: Decimal
    get() = validatePercent(order.percentServiceCharge, Decimal.ZERO, "percent service charge")

  /**
   * @return the percent when it lies in 0..100, otherwise the default (which also stands for null)
   */
  fun validatePercent(percent: Decimal?, default: Decimal, description: String): Decimal {
    if (percent == null) {
      return default
    }
    // Both bounds are inclusive: 0 and 100 pass, while 150 gives the default and a warning naming
    // 150.
    if (percent < Decimal.ZERO || percent > Decimal.HUNDRED) {
      log?.warn("Invalid percentage $percent for $description.  Using $default instead.")
      return default
    }
    return percent
  }
}
