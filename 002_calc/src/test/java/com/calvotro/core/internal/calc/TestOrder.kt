/*
 * Implements Calc's Order, LineItem, TaxRate, AdditionalCharge and Logger interfaces with
 * constructor parameters. Each test builds an order from plain values, with every optional field
 * defaulting to null or false. Prices and rates are parsed from strings, so their scale follows
 * the digits written, and Warnings records each logged message in order.
 */
package com.calvotro.core.internal.calc

// Caller-side implementations of Calc's interfaces, for the tests.

class TestOrder(
  private val lines: List<Calc.LineItem>,
  override val isVat: Boolean = false,
  override val isTaxRemoved: Boolean = false,
  override val comboDiscount: Price? = null,
  override val amountDiscount: Price? = null,
  override val percentDiscounts: Collection<Decimal>? = null,
  override val percentServiceCharge: Decimal? = null,
  private val additionalCharges: List<Calc.AdditionalCharge>? = null
) : Calc.Order {
  /**
   * No tip is ever set.
   */
  override val tip: Price? = null

  /**
   * The cast is unchecked: elements are stored as LineItem whatever T the caller names.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : Calc.LineItem> getLineItems(): Collection<T>? = lines as Collection<T>

  override fun getAdditionalCharges(): List<Calc.AdditionalCharge>? = additionalCharges
}

class TestLine(
  price: String,
  override val taxRates: Collection<Calc.TaxRate> = emptyList(),
  override val unitQuantity: Decimal? = null,
  override val splitPercent: Decimal? = null,
  override val modification: Price? = null,
  override val amountDiscount: Price? = null,
  override val percentDiscounts: Collection<Decimal>? = null,
  override val isRefunded: Boolean = false,
  override val isExchanged: Boolean = false,
  override val isOrderFee: Boolean = false,
  override val percentage: Decimal? = null,
  private val negativePriceAllowed: Boolean = false
) : Calc.LineItem {
  override val price = Price(price)

  override fun allowNegativePrice() = negativePriceAllowed
}

class TestRate(
  rate: String,
  override val flatTaxAmount: Price? = null,
  override val name: String = "tax $rate"
) : Calc.TaxRate {
  /**
   * "8" has scale 0 and "7.5" scale 1; the default name embeds the same string, e.g. "tax 8".
   */
  override val rate = Decimal(rate)
  override val id: String? = null
  override val rateAsLong: Long? = null
  override val taxType: String? = null
}

class TestCharge(
  override val amount: Price? = null,
  override val percentDecimal: Decimal? = null
) : Calc.AdditionalCharge {
  override val id: String? = null
  override val type = "delivery"
}

class Warnings : Calc.Logger {
  val messages = mutableListOf<String?>()

  /**
   * Null messages are kept too, so counts match the calls.
   */
  override fun warn(s: String?) {
    messages.add(s)
  }
}

/**
 * Short builders for test literals.
 */
fun p(amount: String) = Price(amount)

fun d(number: String) = Decimal(number)
