package com.calvotro.core.internal.calc

import com.calvotro.core.internal.Lists
import com.calvotro.core.internal.Maps
import java.math.RoundingMode

/**
 * Contains methods for calculating the price, taxes, and total on an Order.
 *
 * Methods with "BeforeRefunds" include line items that have since been refunded.
 * The other methods leave refunded line items out. Exchanged line items are always left out.
 */
class Calc
/**
 * Java callers also get a one-argument constructor with no logger.
 */
@JvmOverloads
constructor(
  /**
   * Interface adapter to be implemented by the class the Calc methods are intended to be applied to.
   */
  order: Order?,

  /**
   * Interface adapter to be implemented by whatever MPOS class wants to accept warnings from Calc.
   */
  logIn: Logger? = null
) {

  private val order: Order

  private val log: Logger

  private val validator: Validator

  init {
    if (order == null) {
      // A null order throws NullPointerException from the constructor.
      throw NullPointerException("order cannot be null")
    }
    // After init log is never null. Without a logger, warnings are dropped.
    log = logIn ?: NoLog()
    this.order = order
    validator = Validator(order, log)
  }

  /**
   * Rounds to the nearest penny.
   */
  fun getExtendedPrice(line: LineItem?): Price {
    // A null line throws NullPointerException here.
    val price = validator.getPrice(line!!)
    val unitQuantity = validator.getUnitQuantity(line)

    // the split percent as a fraction (i.e. "75" means "75%", so 0.75)
    val splitRatio = divideFixedScale(validator.getSplitPercent(line), HUNDRED)
    // Rounding happens once, at the end. A price of 4.00 with quantity 1.5 and split 50 gives 4.00
    // × 1.5 × 0.5 = 3.00.
    return price.multiply(unitQuantity).multiply(splitRatio!!).round()
  }

  /**
   * The price of the line item, including modification price, but excluding discounts
   */
  fun getPriceWithModifications(line: LineItem): Price =
    getPrice(line, includeModifications = true, includeDiscounts = false)

  /**
   * The price of the line item, including modifications AND discounts.
   *
   * From all the line items in the Order, before any order-level discount is generated.
   */
  fun getPriceWithModificationsAndDiscounts(line: LineItem): Price =
    getPrice(line, includeModifications = true, includeDiscounts = true)

  private fun getPrice(line: LineItem, includeModifications: Boolean, includeDiscounts: Boolean): Price {
    var price = getExtendedPrice(line)

    // Do not apply any discounts or modifications if the item has a negative price
    if (price.isLessThan(Price.ZERO)) {
      return price
    }

    val splitRatio = divideFixedScale(validator.getSplitPercent(line), HUNDRED)

    if (includeModifications) {
      val modification = validator.getModification(line)
      // The modification is scaled by the split ratio only, not by unit quantity, and is rounded
      // before it is added.
      val modificationPrice = modification.multiply(splitRatio!!).round()

      price = price.add(modificationPrice)
    }

    var discountAmount = Price.ZERO

    if (includeDiscounts) {
      // Note: not quite the correct behavior, this is taking line discounts that would have applied to the pre-split
      // portion of the item and applying them to the post-split portion.

      // The amount discount is scaled by the split ratio
      discountAmount = validator.getLineAmountDiscount(line).multiply(splitRatio!!).round()

      // Each percentage is taken of the same price, after any modification and regardless of the
      // amount discount, so they add rather than compound. 10 and 5 on 20.00 add 2.00 and 1.00.
      for (percentage in validator.getLinePercentDiscounts(line)) {
        // the discount percentage as a fraction (i.e. "17.5" means "17.5%", so 0.175)
        val percentageDec = divideFixedScale(percentage, HUNDRED)!!

        discountAmount = discountAmount.add(price.multiply(percentageDec).round())
      }

      // A discount larger than the price floors the line at zero. An equal discount reaches zero
      // through the subtraction.
      if (discountAmount.isGreaterThan(price)) {
        return Price.ZERO
      }
    }

    price = price.subtract(discountAmount)

    return price
  }

  /**
   * Calculates the line item subtotal. Includes line item prices including modifiers and discounts, minus the combo discount.
   * @return Subtotal
   */
  val lineSubtotalBeforeRefunds: Price
    get() = getLineSubtotal(includeRefundedLineItems = true)

  val lineSubtotal: Price
    get() = getLineSubtotal(includeRefundedLineItems = false)

  private fun getLineSubtotal(includeRefundedLineItems: Boolean): Price {
    // Only the whole-order subtotal has the combo discount subtracted. The overloads taking
    // lineItems never do.
    return getLineSubtotal(order.getLineItems(), includeRefundedLineItems).subtract(validator.comboDiscount)
  }

  // splitting out calculated line item subtotals will allow us to work on the "virtual orders" that come from dragging
  // line items / payments around in the UI.
  /**
   * Calculates the line item subtotal for given lineItems. Includes line item prices including modifiers and discounts.
   * Accounts for refunded line items to differentiate subtotal used for receipt
   * printing and calculating tax.
   * @return Subtotal
   */
  fun getLineSubtotalBeforeRefunds(lineItems: Collection<LineItem>?): Price {
    return getLineSubtotal(lineItems, includeRefundedLineItems = true)
  }

  fun getLineSubtotal(lineItems: Collection<LineItem>?): Price {
    return getLineSubtotal(lineItems, false)
  }

  private fun getLineSubtotal(lineItems: Collection<LineItem>?, includeRefundedLineItems: Boolean): Price {
    if (lineItems == null) {
      return Price.ZERO
    }

    var itemTotal = Price.ZERO

    for (line in lineItems) {

      // includeRefundedLineItems is true only for the "BeforeRefunds" variants
      // e.g. getLineSubtotalBeforeRefunds, getDiscountedSubtotalBeforeRefundsFractionalCents.
      if (!line.isOrderFee && line.isNotRefundedOrExchanged(includeRefundedLineItems)) {
        val itemCost = getPriceWithModificationsAndDiscounts(line)

        itemTotal = itemTotal.add(itemCost)
      }
    }

    return itemTotal
  }

  /**
   * Same as getLineSubtotalWithoutDiscounts(lineItems, includeRefundedLineItems = false)
   */
  fun getLineSubtotalWithoutDiscounts(lineItems: Collection<LineItem>?): Price = getLineSubtotalWithoutDiscounts(lineItems, false)

  /**
   * Mimics method getLineSubtotal() such that it calculates
   * the same value but without including any type of discounts ie. Order level discounts/ line item level discounts/ combo discount etc
   * while adding up the unit price/line item price
   *
   * @return Subtotal
   */
  private fun getLineSubtotalWithoutDiscounts(
    lineItems: Collection<LineItem>?,
    includeRefundedLineItems: Boolean
  ): Price {
    if (lineItems == null) {
      return Price.ZERO
    }

    var itemTotal = Price.ZERO

    for (line in lineItems) {
      // includeRefundedLineItems is true only for the "BeforeRefunds" variants
      if (line.isNotRefundedOrExchanged(includeRefundedLineItems) && !line.isOrderFee) {
        // Price without any discounts or combo discount
        val itemCost = getPriceWithModifications(line)
        itemTotal = itemTotal.add(itemCost)
      }
    }

    return itemTotal
  }

  private fun getDiscountMultiplier(includeRefundedLineItems: Boolean): Decimal? {
    val subtotal = getLineSubtotal(order.getLineItems(), includeRefundedLineItems)

    // A zero or negative subtotal skips every order-level discount, the combo discount included.
    if (subtotal.compareTo(Decimal.ZERO) <= 0) // negative or zero subtotal so just return
    {
      return Decimal.ONE
    }

    // The combo discount is folded into the multiplier here, besides being subtracted in the
    // no-argument lineSubtotal.
    var totalDiscount = validator.orderAmountDiscount.add(validator.comboDiscount)

    // we need to discount only the remaining line total after refunds. So first need to subtract the refunded portion of amount discount if it applies
    // refunded portion of subtotal already removed from subtotal numerator, so just need to adjust total discount via ratio of refunded subtotal to the original subtotal
    val originalSubtotal = getLineSubtotalBeforeRefunds(order.getLineItems())
    val refundSubtotal = originalSubtotal.subtract(subtotal)
    // Refunded lines have already dropped out of subtotal, so the amount and combo discounts
    // shrink in the same ratio. With an original subtotal of 200.00, a current one of 150.00 and a
    // discount of 20.00, 50/200 of it is removed, leaving 15.00.
    if (refundSubtotal.isGreaterThan(Price.ZERO)) {
      totalDiscount = totalDiscount.subtract(
        refundSubtotal.divide(originalSubtotal).multiply(totalDiscount)
      )
    }

    // Percent discounts are added after that scaling. Each is taken of the current subtotal
    // without compounding, so 10 and 5 on 150.00 add 15.00 and 7.50.
    for (percentage in validator.orderPercentDiscounts) {
      // the discount percentage as a fraction (i.e. "17.5" means "17.5%", so 0.175)
      val percentageDec = divideFixedScale(percentage, HUNDRED)!!

      totalDiscount = totalDiscount.add(subtotal.multiply(percentageDec).round())
    }

    // Discounts above the subtotal clamp the multiplier to zero instead of letting it go negative.
    // Otherwise 37.50 off 150.00 gives (150 − 37.5) / 150 = 0.75.
    if (totalDiscount.isGreaterThan(subtotal)) {
      return Decimal.ZERO
    }

    // totalDiscount is less than or equal to the subtotal now
    return divideFixedScale(subtotal.subtract(totalDiscount), subtotal)
  }

  /**
   * The number by which to multiply a price to get the discounted price.
   */
  val discountMultiplier: Decimal? get() = getDiscountMultiplier(false)

  /**
   * The sum of the line item prices, after discounts.
   *
   * @return rounded to the nearest penny.
   */
  val discountedSubtotal: Price
    get() = getDiscountedSubtotal(order.getLineItems())

  /**
   * The sum of the line item prices, after discounts.
   * Takes into account the combo discount and account for refunded line items to differentiate subtotal
   * used for receipt printing and calculating tax.
   *
   * @return rounded to the nearest penny.
   */
  fun getDiscountedSubtotal(lineItems: Collection<LineItem>?): Price {
    return getDiscountedSubtotal(lineItems, includeRefundedLineItems = false, fractionalCents = false)
  }

  /**
   * Subtotal including discounts and refunded line items, rounded to the nearest penny.
   */
  val discountedSubtotalBeforeRefunds: Price
    get() = getDiscountedSubtotal(order.getLineItems(), true, false)

  /**
   * Subtotal including discounts for use in computing taxes
   * Returns Fractional cents because a tax rate won't produce a fractional penny if multiplied by a fractional cent
   */
  fun getDiscountedSubtotalBeforeRefundsFractionalCents(lineItems: Collection<LineItem>?): Price {
    return getDiscountedSubtotal(lineItems, true, true)
  }

  /**
   * The sum of the line item prices.
   *
   * @return the sum of all the line items' totals, after applying all applicable discounts, to fractional cents
   * if asked for, otherwise rounded to the nearest penny.
   * If the sum of the discounts is greater than the sum of the line items, returns 0.
   */
  private fun getDiscountedSubtotal(
    lineItems: Collection<LineItem>?,
    includeRefundedLineItems: Boolean,
    fractionalCents: Boolean
  ): Price {

    val subtotal = getLineSubtotal(lineItems, includeRefundedLineItems)
    // The multiplier always comes from the whole order's lines, not from lineItems, so a subset of
    // lines gets the order-wide discount ratio.
    val discountMultiplier = getDiscountMultiplier(includeRefundedLineItems)

    val discountedSubtotal = subtotal.multiply(discountMultiplier!!)
    return if (fractionalCents) discountedSubtotal else discountedSubtotal.round()
  }

  /**
   * The discounted subtotal grouped by taxes that apply to them.
   *
   *
   *
   * For VAT, there can be more than one tax applied to a line item,
   * so, there can be a single line-item that has multiple tax rates applied to it.
   * Eg. Gas may have two applied taxes: one for the VAT tax, and one for the special Gas Tax.
   * Alternatively, non-VAT will only have a single tax applied to a Line Item so it will appear in only one tax grouping.
   *
   *
   *
   * If there's a bit of tax applied twice to a line item (e.g. line item 1 has basic tax twice),
   * then taxes will get applied twice.
   *
   * The presumption is that if a 1% tax is in the order left side line twice then you want a 2% tax on it.
   *
   * @return tax summaries for this Order
   */
  val taxSummaries: List<TaxSummary>
    get() = getTaxSummaries(order.getLineItems())

  /**
   * The discounted subtotal grouped by taxes that apply to them.
   *
   * Takes into account combo discounts, and tax that may have already been refunded to differentiate
   * subtotal used for receipt printing and calculating tax.
   *
   *
   *
   * For VAT, there can be more than one tax applied to a line item,
   * so, there can be a single line-item that has multiple tax rates applied to it.
   * Eg. Gas may have two applied taxes: one for the VAT tax, and one for the special Gas Tax.
   * Alternatively, non-VAT will only have a single tax applied to a Line Item so it will appear in only one tax grouping.
   *
   *
   *
   * If there's a bit of tax applied twice to a line item (e.g. line item 1 has basic tax twice),
   * then taxes will get applied twice.
   *
   * The presumption is that if a 1% tax is in the order left side line twice then you want a 2% tax on it.
   *
   * @return tax summaries for this Order
   */
  fun getTaxSummariesBeforeRefunds(lineItems: Collection<LineItem>?): List<TaxSummary> {
    return getTaxSummaries(lineItems, true, false)
  }

  /**
   * The discounted subtotal grouped by taxes that apply to them.
   *
   * Takes into account combo discount used for order total calculation.
   */
  fun getTaxSummaries(lineItems: Collection<LineItem>?): List<TaxSummary> {
    return getTaxSummaries(lineItems, false, false)
  }

  /**
   * The discounted subtotal grouped by taxes that apply to them.
   */
  private fun getTaxSummaries(lineItems: Collection<LineItem>?, includeRefundedLineItems: Boolean, fractionalCents: Boolean): List<TaxSummary> {

    // A null or empty collection gives an empty list, the same as an order with tax removed.
    val summaries = Lists.newArrayList<TaxSummary>()

    // Tax removed from order, treat taxRates on line items as non-existent.
    if (lineItems == null || lineItems.isEmpty() || order.isTaxRemoved) {
      return summaries
    }

    val lineItemsByTaxRate = groupByTaxRate(lineItems)

    // There is only one VAT applied on Order-Level, except when this is an order with VAT having multiple tax rates per item.
    // In that case, the "subtotal" used below for calculations is equal to the sum of ALL line items in the order having that particular tax rate
    // See getTaxSummary() for more information.
    // Create each summary separately.

    if (isVatWithMultipleRatesPerItem(lineItems, includeRefundedLineItems)) {
      // A single VAT line with more than one rate sends the whole collection down the per-line
      // path.
      return getTaxSummariesMultipleVatRatesPerItem(lineItems, includeRefundedLineItems, fractionalCents)
    }

    for ((taxRate, linesForThisRate) in lineItemsByTaxRate) {

      var numberOfLineItems = Decimal.ZERO

      // Only the split ratio is summed here. Unit quantity never changes the count that flat taxes
      // are multiplied by.
      for (lineItem in linesForThisRate) {
        if (lineItem.isNotRefundedOrExchanged(includeRefundedLineItems) && !lineItem.isOrderFee) {
          // If we have 0.5 units of a lineItem and split 50% of that, numberOfLineItems will get .25.
          numberOfLineItems = numberOfLineItems.add(getSplitRatio(lineItem))
        }
      }

      // A line carrying several rates sits in each of their groups, so its discounted price counts
      // toward every one of those subtotals. Order fee lines are grouped too, but getLineSubtotal
      // skips them.
      var discountedSubtotal = getDiscountedSubtotal(linesForThisRate, includeRefundedLineItems, fractionalCents)

      // Only the NO_TAX_APPLIED group picks up order fee prices. Fees under any other rate add
      // nothing to that rate's subtotal.
      if (taxRate.name == NO_TAX_APPLIED) {
        // Add the order fee amount to discountedSubtotal for the taxRate "NO_TAX_APPLIED".
        // For cases where an order has no taxable line items, but a taxable order fee,
        // we need the order fee to be incorporated into the taxSummary.

        for (line in linesForThisRate) {
          if (line.isOrderFee) {
            // The fee's price is added whatever its refund state. Only the count below depends on
            // it.
            discountedSubtotal = discountedSubtotal.add(line.price)
            // Also increase the numberOfLineItems if we have an orderFee.
            // We need to set this numberOfLineItems for orderFee because later taxAmount is calculated
            // using the flatTaxAmount which is multiplied by the numberOfLineItems to determine the final tax applied to
            // the sum of line items in the "NO_TAX_APPLIED"tax group.
            // Add 1 because we want a 1.00 to be passed to the calcFlatTax() method for each order fee.
            // (See code in getTaxSummaryInternal() for more details on how calcFlatTax() is ultimately called).
            if (line.isNotRefundedOrExchanged(includeRefundedLineItems)) {
              numberOfLineItems = numberOfLineItems.add(Decimal.ONE)
            }
          }
        }
      }

      summaries.add(getTaxSummaryInternal(taxRate, discountedSubtotal, order.isVat, numberOfLineItems, fractionalCents))
    }

    return summaries
  }

  private fun isVatWithMultipleRatesPerItem(lineItems: Iterable<LineItem>, includeRefundedLineItems: Boolean): Boolean {
    if (order.isVat) {
      for (lineItem in lineItems) {
        if (lineItem.isNotRefundedOrExchanged(includeRefundedLineItems)) {
          if (lineItem.taxRates.size > 1) {
            return true
          }
        }
      }
    }
    return false
  }

  private fun getTaxSummariesMultipleVatRatesPerItem(
    lineItems: Iterable<LineItem>,
    includeRefundedLineItems: Boolean,
    fractionalCents: Boolean
  ): List<TaxSummary> {
    // Rates are matched by TaxRate's own equals and hashCode. Instances that do not compare equal
    // get separate summaries.
    val summaryMap = HashMap<TaxRate, TaxSummary>(2)

    for (lineItem in lineItems) {
      if (lineItem.isNotRefundedOrExchanged(includeRefundedLineItems) && !lineItem.isOrderFee) {

        // This method declares a lot of small variables instead of just reusing a few in order to make the code
        // easier to understand.

        val priceWithVat = getDiscountedSubtotal(setOf(lineItem), includeRefundedLineItems, fractionalCents)

        // Each line is priced alone as a one-element set, which still applies the order-wide
        // discount multiplier. Its VAT is then backed out of that price.
        val priceWithoutVat = getPriceWithoutVat(lineItem, priceWithVat, fractionalCents)

        for (taxRate: TaxRate in lineItem.taxRates) {
          var taxSummary: TaxSummary? = summaryMap[taxRate]
          if (taxSummary === null) {
            taxSummary = TaxSummary(Price.ZERO, Price.ZERO, Price.ZERO, taxRate)
          }

          // The percent tax is recomputed from the running net and replaces the old value, while a
          // flat tax is added to the old value. Two lines netting 100.00 each at 20 give a tax of
          // 40.00 after the second.
          val oldNet: Price = taxSummary.net

          val net = if (fractionalCents) oldNet.addFractionalCents(priceWithoutVat) else oldNet.add(priceWithoutVat)

          // The flat tax is applied not to the whole subtotal, but only to the number of line items that
          // have been paid for

          val tax =
            if (isPercent(taxRate))
              calcPercentTax(net, taxRate, fractionalCents)
            else
              taxSummary.tax.add(calcFlatTax(priceWithVat, taxRate, lineItem))

          val gross = taxSummary.gross.add(priceWithVat)

          summaryMap[taxRate] = TaxSummary(gross, net, tax, taxRate)
        }
      }
    }

    // Summaries come back in HashMap iteration order, not in line or rate order.
    return ArrayList(summaryMap.values)
  }

  /**
   * @return the service charge for the Order (on the subtotal)
   * Uses the service charge on [order], not the payment.
   */
  val serviceCharge: Price get() = getServiceCharge(order.getLineItems())

  /**
   * Gets the service charge for all lineItems
   */
  fun getServiceCharge(lines: Collection<LineItem>?): Price {
    val percentServiceCharge = validator.percentServiceCharge

    return getPercentageChargeAmount(lines, percentServiceCharge)
  }

  private fun getPercentageChargeAmount(lines: Collection<LineItem>?, percentCharge: Decimal): Price {
    val subtotal = getDiscountedSubtotal(lines, true, false)
    val total = subtotal.multiply(percentCharge)
    // A percent charge of 18 on 50.00 gives 9.00. The subtotal here includes refunded lines.
    return total.divide(HUNDRED).round()
  }

  /**
   * @return the amount of an additional charge, never negative for a fixed amount
   */
  fun getAdditionalCharge(additionalCharge: AdditionalCharge, lines: Collection<LineItem>? = order.getLineItems()): Price =
    when {
      // When both are set, percentDecimal takes precedence and amount is ignored.
      additionalCharge.percentDecimal !== null -> // TODO is this just zero?  Should we warn?
        getPercentageChargeAmount(
          lines,
          validator.validatePercent(
            additionalCharge.percentDecimal,
            Decimal.ZERO, "additional charge with type ${additionalCharge.type}"
          )
        )

      additionalCharge.amount !== null -> {
        val fixedAmountToCharge = additionalCharge.amount!!
        // A negative fixed amount is charged as zero.
        if (fixedAmountToCharge.isLessThan(Price.ZERO)) Price.ZERO else fixedAmountToCharge
      }

      else -> Price.ZERO
    }

  /**
   * @return the discounted tax for the Order before refunds (cumulative since the beginning of the order)
   */
  fun getTaxBeforeRefunds(lines: Collection<LineItem>?): Price = getTax(lines, true, false)

  /**
   * @return the discounted tax for the Order before refunds (cumulative since the beginning of the order)
   * with fractional cents so that original tax can be split without round-off errors
   */
  fun getTaxBeforeRefundsFractionalCents(lines: Collection<LineItem>?): Price = getTax(lines, true, true)

  /**
   * @return the discounted tax for the Order
   */
  val tax: Price get() = getTax(order.getLineItems())

  /**
   * @return the discounted tax for the Order
   */
  fun getTax(lines: Collection<LineItem>?): Price = getTax(lines, false, false)

  /**
   * @return the discounted tax for a set of lines in the order
   */
  private fun getTax(lines: Collection<LineItem>?, includeRefunds: Boolean, fractionalCents: Boolean): Price {
    var tax = Price.ZERO

    for (ts in getTaxSummaries(lines, includeRefunds, fractionalCents)) {
      // When fractional cents are asked for, the summaries are added without rounding.
      tax = if (fractionalCents) tax.addFractionalCents(ts.tax) else tax.add(ts.tax)
    }

    return tax
  }

  /**
   * Gets the cumulative total cost of the Order since the beginning.
   */
  val totalBeforeRefunds: Price get() = getTotal(order.getLineItems(), true)

  /**
   * Gets the cumulative total cost of the order since the beginning.
   */
  fun getTotalBeforeRefunds(lineItems: Collection<LineItem>?): Price {
    return getTotal(lineItems, true)
  }

  /**
   * Gets the total cost of the Order, current state.
   */
  val total: Price get() = getTotal(order.getLineItems())

  /**
   * Gets the total cost of the given lines.
   */
  fun getTotal(lines: Collection<LineItem>?): Price {
    return getTotal(lines, false)
  }

  /**
   * Gets the total cost of the given lines, with tax, service charge, order fees and additional charges.
   */
  private fun getTotal(lines: Collection<LineItem>?, includeRefundedLineItems: Boolean): Price {
    val subtotal = getDiscountedSubtotal(lines, includeRefundedLineItems, false)
    var tax = Price.ZERO
    if (!order.isVat) {
      // For VAT orders we have set a tax of zero, because VAT tax
      // is already included in the line item price, so any calculated tax will be a double count.
      tax = getTax(lines, includeRefundedLineItems, false)
    }

    val percentServiceCharge = validator.percentServiceCharge
    // should not be negative, though something like an exchange of all items for discounted items could make it negative
    val chargeAmount = subtotal.multiply(percentServiceCharge).divide(HUNDRED)
    var additionalChargeAmount = Price.ZERO
    // Additional charges are always priced against the whole order's lines, not against lines.
    order.getAdditionalCharges()?.forEach {
      additionalChargeAmount = additionalChargeAmount.add(getAdditionalCharge(it))
    }
    // Order fees are added at their raw price after the discount multiplier, so they are never
    // discounted.
    return subtotal.add(getOrderFee(lines)).add(tax).add(chargeAmount).add(additionalChargeAmount)
  }

  /**
   * @return the details of a set of pending payments.
   */
  fun getPaymentDetails(payment: Price): PaymentDetails {
    return getPaymentDetails(payment, order.getLineItems())
  }

  /**
   * @return the details of a set of pending payments.
   */
  fun getPaymentDetails(paymentIn: Price, lines: Collection<LineItem>?): PaymentDetails {

    var payment = paymentIn

    // The payment is clamped into 0..total before any share is taken. Both clamps only log a
    // warning.
    if (payment.isLessThan(Price.ZERO)) {
      log.warn("Attempted to get payment details for negative amount: $payment.  Using 0 instead.")
      payment = Price.ZERO
    }

    val taxSummaries = getTaxSummaries(lines)
    val serviceCharge = getServiceCharge(lines)
    val additionalChargeSummaries = getAdditionalChargeSummaries(lines)
    // This total still includes additional charges priced on the whole order's lines, while the
    // other pieces use lines.
    val total = getTotal(lines)

    if (payment.isGreaterThan(total)) {
      log.warn("Attempted to overpay.  Calculating payment details based on a payment of $total instead of $payment")
      payment = total
    }

    // A payment of 25.00 against a total of 100.00 gives 0.25. Every piece below is scaled by that
    // share and rounded to the penny.
    val paymentPercent: Decimal?
    if (total == Price.ZERO) {
      // A zero total is treated as paid in full
      paymentPercent = Decimal.ONE
    } else {
      // Use the payment made relative to the total amount before the payment as the multiplying factor for the other pieces
      paymentPercent = divideFixedScale(payment, total)
    }

    val partialTaxSummaries = mutableListOf<TaxSummary>()

    for (ts in taxSummaries) {
      // Use the payment as a factor to multiply by the various components of the TaxSummary

      // Round the gross and the tax so that the scaled parts always break down into pennies.

      val gross = ts.gross.multiply(paymentPercent!!).round()
      val tax = ts.tax.multiply(paymentPercent).round()
      // Just in case tax is rounded high and something that otherwise would be $5 becomes $5.01, subtract the rounded tax from
      // the rounded gross to be sure it's all broken down into pennies.
      val net = gross.subtract(tax)

      val partialTaxSummary = TaxSummary(gross, net, tax, ts.taxRate)

      partialTaxSummaries.add(partialTaxSummary)
    }

    // Everything that multiplies by a factor gets a round() applied to be sure it breaks down into penny chunks.
    val partialAdditionalChargeSummaries = mutableListOf<AdditionalChargeSummary>()
    for (additionalCharge in additionalChargeSummaries) {
      val partialAmountToCharge = additionalCharge.charge.multiply(paymentPercent!!).round()
      partialAdditionalChargeSummaries.add(AdditionalChargeSummary(partialAmountToCharge, additionalCharge.additionalCharge))
    }

    // The service charge is scaled by the same share and rounded like the other pieces.
    return PaymentDetails(
      partialTaxSummaries,
      serviceCharge.multiply(paymentPercent!!).round(),
      partialAdditionalChargeSummaries
    )
  }

  // Each charge is priced against lineItems, which defaults to the order's lines.
  fun getAdditionalChargeSummaries(lineItems: Collection<LineItem>? = order.getLineItems()): List<AdditionalChargeSummary> =
    (order.getAdditionalCharges() ?: emptyList()).map { AdditionalChargeSummary(getAdditionalCharge(it, lineItems), it) }

  /**
   * Returns the amount an order fee is set to.
   * For flat order fee, this returns the amount that the orderFeeLineItem is set to.
   * For percentage based orderFees, it returns a percentage of the discounted subtotal of the order.
   *
   * @param orderFeeLineItem the order fee line item that we want to find the amount for
   */
  fun getOrderFeePrice(orderFeeLineItem: LineItem): Price {
    return getOrderFeePrice(order.getLineItems(), orderFeeLineItem)
  }

  /**
   * Returns the amount an order fee is set to.
   * For flat order fee, this returns the amount that the orderFeeLineItem is set to.
   * For percentage based orderFees, it returns a percentage of the discounted subtotal of the order.
   *
   * @param lineItems the line items in the order, including the orderFeeLineItem
   * @param orderFeeLineItem the order fee line item that we want to find the amount for
   */
  fun getOrderFeePrice(lineItems: Collection<LineItem>?, orderFeeLineItem: LineItem): Price {
    if (lineItems == null) {
      // Unlike getOrderFee, null lines throw IllegalArgumentException instead of giving zero.
      throw IllegalArgumentException("Attempted to get order fee on null line items")
    }

    if (!orderFeeLineItem.isOrderFee) {
      log.warn("Attempted to get order fee for isOrderFee : ${orderFeeLineItem.isOrderFee} line item")
      return Price.ZERO
    }

    var orderFee = Price.ZERO
    // A null percentage means a flat fee whose amount is the line's own price.
    if (orderFeeLineItem.percentage == null) {
      orderFee = orderFeeLineItem.price
    } else {
      val percentage = validator.validatePercent(orderFeeLineItem.percentage, Decimal.ZERO, "Order Fee")
      val subtotal = getDiscountedSubtotal(lineItems, true, false)
      // A percent fee is taken of the discounted subtotal before refunds, so refunded lines still
      // count. 2.5 on 80.00 gives 2.00.
      orderFee = subtotal.multiply(percentage).divide(HUNDRED).round()
    }
    return orderFee
  }

  /**
   * Gets the order fee amount for the lineItems
   * If there are multiple order fee lineItems then, the order fee amount is a sum of all these lineItems
   */
  fun getOrderFee(listOfLineItems: Collection<LineItem>?): Price {
    var orderFeeAmount = Price.ZERO
    if (listOfLineItems == null) {
      return orderFeeAmount
    }
    // Every fee line's price counts, whether or not it is flagged refunded or exchanged.
    listOfLineItems.forEach {
      if (it.isOrderFee) {
        orderFeeAmount = orderFeeAmount.add(it.price)
      }
    }
    return orderFeeAmount
  }

  /**
   * Returns the sum of the prices of the order fee line items.
   */
  val orderFee: Price get() = getOrderFee(order.getLineItems())

  /**
   * Gets the price without VAT
   */
  fun getPriceWithoutVat(lineItem: LineItem): Price {

    // Both checks throw IllegalArgumentException. The second fires when the flat taxes exceed the
    // price.
    if (lineItem.price.isLessThan(Price.ZERO)) {
      throw IllegalArgumentException("Line Item price should not be negative")
    }

    // the result should always be positive.
    // Does not include potential discounts.
    val exclusiveVatPrice = getPriceWithoutVat(lineItem, lineItem.price, false)

    if (exclusiveVatPrice.isLessThan(Price.ZERO)) {
      throw IllegalArgumentException("Flat tax on Line Item shouldn't be greater than Line Item price itself")
    }

    return exclusiveVatPrice
  }

  /**
   * Gets the price with VAT
   * @return the price with VAT
   */
  fun getPriceWithVat(lineItem: LineItem): Price {
    if (lineItem.price.isLessThan(Price.ZERO)) {
      throw IllegalArgumentException("Line Item price should not be negative")
    }

    // Does not include potential discounts.
    return getPriceWithVat(lineItem, lineItem.price)
  }

  /**
   * Interface adapter to be implemented by the class the Calc methods are intended to be applied to.
   */
  interface Order {
    val isVat: Boolean
    val isTaxRemoved: Boolean

    fun <T : LineItem> getLineItems(): Collection<T>?

    val comboDiscount: Price?

    // Note: these are generally expected to only have either amount or percentages.
    // Order and LineItem don't enforce that right now, but should.
    val amountDiscount: Price?
    val percentDiscounts: Collection<Decimal>?
    val tip: Price?
    val percentServiceCharge: Decimal?
    fun getAdditionalCharges(): List<AdditionalCharge>?
  }

  /**
   * Interface adapter to be implemented by the class the Calc methods are intended to be applied to.
   */
  interface AdditionalCharge {
    val id: String?
    val type: String
    val amount: Price?
    val percentDecimal: Decimal?
  }

  /**
   * Interface adapter to be implemented by the class that represents a line item.
   */
  interface LineItem {
    val price: Price // returns 0 if null
    val percentage: Decimal? // returns null

    // only defined for order fees
    val isOrderFee: Boolean

    // should always be true for order fees, but false for others
    fun allowNegativePrice(): Boolean

    val unitQuantity: Decimal?  // returns 1 if null
    val isRefunded: Boolean   // returns false if null
    val isExchanged: Boolean    // returns false if null
    val taxRates: Collection<TaxRate> // returns empty list
    val modification: Price? // returns 0 if null

    // Note: these are generally expected to only have either amount or percentages.
    // Order and LineItem don't enforce that right now, but should.
    val amountDiscount: Price?
    val percentDiscounts: Collection<Decimal>?
    val splitPercent: Decimal? // a.k.a. payingQuantity
  }

  /**
   * Interface adapter to be implemented by the class that represents a tax rate.
   */
  interface TaxRate {
    val id: String?
    val rate: Decimal?
    val rateAsLong: Long?
    val flatTaxAmount: Price?
    val name: String
    val taxType: String?
  }

  /**
   * This can be sub-classed in your code by Objects that need to be able to receive warnings from the Calc class.
   */
  interface Logger {
    fun warn(s: String?)
  }

  /**
   * Represents a null logger for the Calc methods that have no logger to pass in for warnings.
   */
  private class NoLog : Logger {
    override fun warn(s: String?) {
      // this class intentionally does nothing
    }
  }

  // By creating objects to return as a composite, we eliminate the possibility of errors with non-matching indexes
  // for "item 0" and such.

  class TaxSummary(@JvmField val gross: Price, @JvmField val net: Price, @JvmField val tax: Price, @JvmField val taxRate: TaxRate)
  class AdditionalChargeSummary(@JvmField val charge: Price, @JvmField val additionalCharge: AdditionalCharge)
  class PaymentDetails(@JvmField val taxSummaries: List<TaxSummary>, @JvmField val serviceCharge: Price, @JvmField val additionalChargeSummaries: List<AdditionalChargeSummary>)

  companion object {

    /**
     * Exactly one hundred, for percentage arithmetic.
     */
    @JvmField
    val HUNDRED = Decimal(100L)

    @JvmStatic
    fun divideFixedScale(dividend: Decimal?, divisor: Decimal?): Decimal? {
      // Both arguments are forced non-null, so a null throws NullPointerException. 1 / 3 comes out
      // as 0.3333333 and 2 / 3 as 0.6666667.
      return dividend!!.divide(
        divisor!!,
        // Seven decimal places, rounded half up.
        7,
        RoundingMode.HALF_UP
      )
    }

    /**
     * @return the price of a line item with its VAT (percent and flat taxes) removed.
     */
    @JvmStatic
    private fun getPriceWithoutVat(lineItem: LineItem, priceWithVat: Price, fractionalCents: Boolean): Price {

      var net = priceWithVat
      var combinedRate = Decimal.ZERO

      for (taxRate in lineItem.taxRates) {
        if (isPercent(taxRate)) {
          combinedRate = combinedRate.add(taxRate.rate!!)
        } else {
          // Flat taxes come off the VAT-inclusive price before the percent rates are divided out.
          net = net.subtract(calcFlatTax(priceWithVat, taxRate, lineItem))
        }
      }

      // The remainder is divided by (100 + sum of percent rates) / 100. With rates 20 and 5 and
      // 125.00 left, the factor is 1.25 and the result 100.00. With no percent rate only the flat
      // subtraction happens.
      if (combinedRate != Decimal.ZERO) {
        val taxFactorNumerator = HUNDRED.add(combinedRate)
        val taxFactorDenominator = HUNDRED
        val taxFactor = taxFactorNumerator.divide(taxFactorDenominator) // intentionally not rounding ever
        val intermediateResult = net.divide(taxFactor)
        net = if (fractionalCents) intermediateResult else intermediateResult.round()
      }
      return net
    }

    /**
     * @return the price of a line item with its VAT (percent and flat taxes) added.
     */
    @JvmStatic
    private fun getPriceWithVat(lineItem: LineItem, priceWithoutVat: Price): Price {

      var net = priceWithoutVat
      var combinedRate = Decimal.ZERO

      for (taxRate in lineItem.taxRates) {
        if (isPercent(taxRate)) {
          combinedRate = combinedRate.add(taxRate.rate!!)
        }
      }

      if (combinedRate != Decimal.ZERO) {
        val taxFactorNumerator = HUNDRED.add(combinedRate)
        val taxFactorDenominator = HUNDRED
        val taxFactor = taxFactorNumerator.divide(taxFactorDenominator) // intentionally not rounding ever
        // Percent VAT is applied and rounded first, then flat taxes computed on the pre-VAT price
        // are added. 100.00 at 20 plus a flat 0.50 gives 120.50.
        net = net.multiply(taxFactor).round()
      }

      for (taxRate in lineItem.taxRates) {
        if (!isPercent(taxRate)) {
          net = net.add(calcFlatTax(priceWithoutVat, taxRate, lineItem))
        }
      }
      return net
    }

    private fun LineItem.isNotRefundedOrExchanged(includeRefundedLineItems: Boolean): Boolean {
      // Exchanged lines are always excluded. Refunded lines are excluded only when
      // includeRefundedLineItems is false.
      return !this.isExchanged && (includeRefundedLineItems || !this.isRefunded)
    }

    /**
     * Percentages always win the coin flip against flat amounts, unless they're zero.
     */
    private fun isPercent(taxRate: TaxRate): Boolean {
      // Only a rate of exactly zero with a non-zero flat amount counts as flat. A non-zero rate
      // wins even when a flat amount is also set, and a zero rate with no flat amount is taxed as
      // a percent of zero.
      return Decimal.ZERO != taxRate.rate || taxRate.flatTaxAmount == null || Price.ZERO == taxRate.flatTaxAmount
    }

    private fun calcPercentTax(priceWithoutTax: Price, taxRate: TaxRate, fractionalCents: Boolean): Price {
      val intermediateResult = priceWithoutTax.multiply(taxRate.rate!!).divide(HUNDRED)
      return if (fractionalCents) intermediateResult else intermediateResult.round()
    }

    private fun calcFlatTax(price: Price, taxRate: TaxRate, lineItem: LineItem): Price {
      return calcFlatTax(price, taxRate, getSplitRatio(lineItem))
    }

    private fun getSplitRatio(lineItem: LineItem): Decimal {
      // A splitPercent of 50 gives 0.5. A null splitPercent means the whole line, 1.
      return if (lineItem.splitPercent == null) Decimal.ONE else divideFixedScale(lineItem.splitPercent, Decimal.HUNDRED)!!
    }

    /**
     * The flat amount is charged per paid share of a line, so 0.50 with numLineItems 2.5 gives
     * 1.25. A negative price gives a negative flat tax, and a zero price counts as positive.
     */
    private fun calcFlatTax(price: Price, taxRate: TaxRate, numLineItems: Decimal): Price {
      // The flat amount times the number of items, negated when the price is negative
      return Price(taxRate.flatTaxAmount!!.multiply(numLineItems).multiply(if (price.cents < 0) -1L else 1L), 2).round()
    }

    /**
     * Returns a summary for a tax rate, given a subtotal that should be taxed.
     *
     * Note: This deprecated because of REP-1510. This method does not work if you have a VAT line item with 2 or more tax rates.
     *
     * There are places, unfortunately, in our code base that have to do deal with lacking a tax paid datum in payment_tax_rate or credit_tax_rate or refund_tax_rate.
     * These are any transactions that occurred before the release of REP-917.
     * In those cases, this method still has to be used, even though it's wrong for a small percentage of VAT cases.
     * It's ok for the identical [.getTaxSummaryInternal] to be used from [.getTaxSummaries]
     * because it handles the 'VAT item with multiple rates' case separately.
     */
    @JvmStatic
    @Deprecated(
      """This deprecated because of REP-1510. This method does not work if you have a VAT line item with 2 or more tax rates.
                There are places, unfortunately, in our code base that have to do deal with lacking a tax paid datum in payment_tax_rate or credit_tax_rate or refund_tax_rate.
                These are any transactions that occurred before the release of REP-917.
                In those cases, this method still has to be used, even though it's wrong for a small percentage of VAT cases.
                It's ok for the identical {@link #getTaxSummaryInternal(TaxRate, Price, boolean, Decimal, boolean)} to be used from {@link #getTaxSummaries(Collection)}
                because it handles the 'VAT item with multiple rates' case separately.
    """
    )
    /**
     * A count of one charges a flat rate once for the whole subtotal, however many lines it
     * covers.
     */
    fun getTaxSummary(taxRate: TaxRate, discountedSubtotal: Price, isVat: Boolean): TaxSummary {
      // Quantity should be 1, as you would expect in a summary that summarizes everything together.
      return getTaxSummaryInternal(taxRate, discountedSubtotal, isVat, Decimal.ONE, false)
    }

    private fun getTaxSummaryInternal(
      taxRate: TaxRate,
      subtotal: Price,
      isVat: Boolean,
      numOfLineItems: Decimal,
      fractionalCents: Boolean
    ): TaxSummary {

      // let p = a price.
      // price is noted as being a certain price excluding/including tax.
      // gross is p, equal to the subtotal
      // net is whatever the price has been noted as being... together with the tax it is the gross.
      // tax is whatever tax is on something.

      val useRate = isPercent(taxRate)
      val net = subtotal
      var gross = subtotal

      val rawTax: Price
      // For VAT the rate is already inside the subtotal, so the tax is subtotal × rate / (100 +
      // rate). A subtotal of 110.00 at a rate of 10 gives 110 × 10 / 110 = 10.00.
      if (isVat && useRate) {
        // VAT is included in the subtotal, so take it back out of the gross
        rawTax = subtotal.multiply(taxRate.rate!!).divide(HUNDRED.add(taxRate.rate!!))
      } else {
        // For non-VAT a percent tax is taken of the subtotal. A flat tax is the flat amount times
        // numOfLineItems.
        rawTax = if (useRate) calcPercentTax(net, taxRate, fractionalCents) else calcFlatTax(subtotal, taxRate, numOfLineItems)
      }

      val tax = if (fractionalCents) rawTax else rawTax.round()

      if (!isVat) {
        // The non-VAT gross is net plus tax, kept to fractional cents.
        gross = net.addFractionalCents(tax)
      }

      // For VAT the gross stays the subtotal and the net is the subtotal minus the tax, so 110.00
      // splits into 100.00 net and 10.00 tax. For non-VAT the net is the subtotal itself.
      return TaxSummary(gross, if (isVat) subtotal.subtractFractionalCents(tax) else net, tax, taxRate)
    }

    @JvmStatic
    fun groupByTaxRate(lineItems: Collection<LineItem>?): Map<TaxRate, List<LineItem>> {
      val lineItemsByTaxRate = Maps.newHashMap<TaxRate, MutableList<LineItem>>()

      if (lineItems == null) {
        return lineItemsByTaxRate
      }

      for (line in lineItems) {
        // copy to get concurrency protection, in case the calling functions want to be multi-threaded.
        val taxRates = ArrayList(line.taxRates)

        for (taxRate in taxRates) {
          // A line listing the same rate twice is added to that rate's list twice, so it is taxed
          // twice.
          var linesForThisRate: MutableList<LineItem>? = lineItemsByTaxRate[taxRate]

          if (linesForThisRate == null) {
            linesForThisRate = Lists.newArrayList()
            lineItemsByTaxRate[taxRate] = linesForThisRate
          }

          linesForThisRate.add(line)
        }
      }
      return lineItemsByTaxRate
    }

    /**
     * Tells whether a valid taxRate contains a non-zero flat tax amount and zero rate.
     */
    @JvmStatic
    fun checkIfTaxRateIsFlatTax(taxRate: TaxRate): Boolean {
      val flatTaxAmount = taxRate.flatTaxAmount
      // A null rate or a zero or negative flat amount makes this false. Only a strictly positive
      // flat amount with a zero rate counts.
      return flatTaxAmount != null && flatTaxAmount.cents > 0 && Decimal.ZERO == taxRate.rate
    }

    /**
     * Tells whether a valid taxRate indicates zero tax has been applied to a line item despite VAT default tax rate.
     */
    @JvmStatic
    fun checkIfTaxRateIsNoTaxApplied(taxRate: TaxRate): Boolean {
      // The name must match exactly, the rate must be exactly zero, and the flat amount must be
      // absent or zero.
      return NO_TAX_APPLIED == taxRate.name &&
        Decimal.ZERO == taxRate.rate &&
        (taxRate.flatTaxAmount == null || Price.ZERO == taxRate.flatTaxAmount)
    }

    // Used to identify the customer facing "No Tax Applied" tax rate name.
    const val NO_TAX_APPLIED = "NO_TAX_APPLIED"
  }
}
