/*
 * Exercises Calc on in-memory orders built from the test implementations. Amounts are asserted as
 * strings, so scale is checked as well as value. Each test covers one stage: line prices,
 * subtotals, order discounts, tax summaries, charges, order fees, totals, payment details, VAT
 * conversion, static helpers and validator warnings.
 */
package com.calvotro.core.internal.calc

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CalcTest {

  /**
   * Joins gross, net and tax so a whole summary is compared in one string.
   */
  private fun summaryOf(summary: Calc.TaxSummary) = "${summary.gross} ${summary.net} ${summary.tax}"

  @Test
  fun linePrices() {
    val calc = Calc(TestOrder(emptyList()))
    // 4.00 times 1.5 is 6.00, and half of that is 3.00.
    assertEquals("3.00", calc.getExtendedPrice(TestLine("4.00", unitQuantity = d("1.5"), splitPercent = d("50"))).toString())

    // The modification is scaled by the split ratio only.
    val modified = TestLine("10.00", unitQuantity = d("2"), splitPercent = d("50"), modification = p("2.50"))
    // 10.00 times 2 is 20.00, and half of that is 10.00. Adding half of 2.50 gives 11.25; scaling
    // 2.50 by the quantity too would give 12.50.
    assertEquals("11.25", calc.getPriceWithModifications(modified).toString())

    val discounted = TestLine("20.00", percentDiscounts = listOf(d("10"), d("5")))
    // The percents add: 15% off 20.00 is 17.00, where compounding would give 17.10.
    assertEquals("17.00", calc.getPriceWithModificationsAndDiscounts(discounted).toString())

    assertEquals(Price.ZERO, calc.getPriceWithModificationsAndDiscounts(TestLine("10.00", amountDiscount = p("12.00"))))
    val negative = TestLine("-5.00", amountDiscount = p("1.00"), negativePriceAllowed = true)
    // An allowed negative price keeps its -5.00 instead of taking the 1.00 discount to -6.00.
    assertEquals("-5.00", calc.getPriceWithModificationsAndDiscounts(negative).toString())
  }

  @Test
  fun subtotalsCountRefundsOnlyBeforeRefundsAndNeverExchangesOrFees() {
    val lines = listOf(
      TestLine("10.00", amountDiscount = p("2.00")),
      TestLine("20.00", isRefunded = true),
      TestLine("5.00", isExchanged = true),
      TestLine("3.00", isOrderFee = true)
    )
    val calc = Calc(TestOrder(lines, comboDiscount = p("1.00")))
    // Only the first line counts: 10.00 less its 2.00 is 8.00, and less the 1.00 combo discount
    // that gives 7.00. Refunded, exchanged and fee lines are left out.
    assertEquals("7.00", calc.lineSubtotal.toString())
    assertEquals("27.00", calc.lineSubtotalBeforeRefunds.toString())
    // With lines passed in, the combo discount is not taken off, giving 8.00 and then 28.00 with
    // the refund.
    assertEquals("8.00", calc.getLineSubtotal(lines).toString())
    assertEquals("28.00", calc.getLineSubtotalBeforeRefunds(lines).toString())
    // This is the 10.00 line before its own 2.00 discount; the refunded line stays out.
    assertEquals("10.00", calc.getLineSubtotalWithoutDiscounts(lines).toString())
    assertEquals(Price.ZERO, calc.getLineSubtotal(null))
  }

  @Test
  fun orderDiscountsShrinkWithRefundsAndClampAtZero() {
    val lines = listOf(TestLine("150.00"), TestLine("50.00", isRefunded = true))
    val calc = Calc(TestOrder(lines, amountDiscount = p("20.00")))
    // The 20.00 discount spread over the 200.00 before refunds is 10%, so the multiplier is 0.9.
    // Then 150.00 times 0.9 is 135.00, and 200.00 times 0.9 is 180.00.
    assertEquals(d("0.9"), calc.discountMultiplier)
    assertEquals("135.00", calc.discountedSubtotal.toString())
    assertEquals("135.00", calc.getDiscountedSubtotal(lines).toString())
    assertEquals("180.00", calc.discountedSubtotalBeforeRefunds.toString())

    val withPercents = TestOrder(lines, amountDiscount = p("20.00"), percentDiscounts = listOf(d("10"), d("5")))
    // The percents add to the amount's share: 1 less 0.10, 0.10 and 0.05 is 0.75. A 300.00
    // discount over 200.00 stops at zero, and with no lines the multiplier stays one.
    assertEquals(d("0.75"), Calc(withPercents).discountMultiplier)
    assertEquals(Decimal.ZERO, Calc(TestOrder(lines, amountDiscount = p("300.00"))).discountMultiplier)
    assertEquals(Decimal.ONE, Calc(TestOrder(emptyList(), amountDiscount = p("20.00"))).discountMultiplier)
  }

  @Test
  fun aSubsetOfLinesTakesTheWholeOrdersDiscountToFractionalCents() {
    val ten = TestLine("10.00")
    val calc = Calc(TestOrder(listOf(ten, TestLine("20.00")), amountDiscount = p("1.00")))
    // 1.00 over the 30.00 order is 0.0333333 at seven places, leaving 0.9666667. Times 10.00 that
    // is 9.6666670, which rounds to 9.67.
    assertEquals("9.6666670", calc.getDiscountedSubtotalBeforeRefundsFractionalCents(listOf(ten)).toString())
    assertEquals("9.67", calc.getDiscountedSubtotal(listOf(ten)).toString())
  }

  @Test
  fun taxSummariesForNonVatAndVat() {
    val eight = TestRate("8")
    val lines = listOf(TestLine("10.00", listOf(eight)), TestLine("5.00", listOf(eight), isRefunded = true))
    val calc = Calc(TestOrder(lines))
    // The refunded 5.00 line is left out: 8% of 10.00 is 0.80. Before refunds 15.00 gives 1.20.
    assertEquals(listOf("10.80 10.00 0.80"), calc.taxSummaries.map(::summaryOf))
    assertEquals(listOf("16.20 15.00 1.20"), calc.getTaxSummariesBeforeRefunds(lines).map(::summaryOf))
    assertEquals(emptyList<Calc.TaxSummary>(), Calc(TestOrder(lines, isTaxRemoved = true)).taxSummaries)

    val vat = Calc(TestOrder(listOf(TestLine("110.00", listOf(TestRate("10")))), isVat = true))
    // Under VAT the 110.00 price already holds the tax: 110.00 over 1.10 is 100.00 net.
    assertEquals(listOf("110.00 100.00 10.00"), vat.taxSummaries.map(::summaryOf))
  }

  @Test
  fun vatLineWithSeveralRatesIsSummarisedPerLine() {
    val twenty = TestRate("20")
    val five = TestRate("5")
    val lines = listOf(TestLine("125.00", listOf(twenty, five)))
    val summaries = Calc(TestOrder(lines, isVat = true)).getTaxSummaries(lines).associateBy { it.taxRate }
    // The two rates add to 25%, so 125.00 is 100.00 net. Each summary keeps that gross and net and
    // carries only its own rate's tax.
    assertEquals("125.00 100.00 20.00", summaryOf(summaries.getValue(twenty)))
    assertEquals("125.00 100.00 5.00", summaryOf(summaries.getValue(five)))
  }

  @Test
  fun flatTaxesCountPaidSharesAndNoTaxAppliedTakesInOrderFees() {
    val flat = TestRate("0", flatTaxAmount = p("0.50"))
    val flatLines = listOf(TestLine("10.00", listOf(flat)), TestLine("4.00", listOf(flat), splitPercent = d("50")))
    // The flat 0.50 is scaled by the paid share: 0.50 for the full line plus 0.25 for the half
    // line, over 10.00 plus 2.00 net.
    assertEquals(listOf("12.75 12.00 0.75"), Calc(TestOrder(flatLines)).taxSummaries.map(::summaryOf))

    val noTax = TestRate("0", name = Calc.NO_TAX_APPLIED)
    val eight = TestRate("8")
    val lines = listOf(
      TestLine("10.00", listOf(noTax)),
      TestLine("2.00", listOf(noTax), isOrderFee = true),
      TestLine("5.00", listOf(eight)),
      TestLine("1.00", listOf(eight), isOrderFee = true)
    )
    val summaries = Calc(TestOrder(lines)).taxSummaries.associateBy { it.taxRate }
    // The 2.00 fee line joins the no-tax summary, giving 12.00, while the 1.00 fee line under 8%
    // is left out, so that gross is 5.40.
    assertEquals("12.00 12.00 0.00", summaryOf(summaries.getValue(noTax)))
    assertEquals("5.40 5.00 0.40", summaryOf(summaries.getValue(eight)))
  }

  @Test
  fun taxAddsTheSummariesRoundedOrToFractionalCents() {
    val eight = TestRate("8")
    val lines = listOf(
      TestLine("10.00", listOf(eight)),
      TestLine("5.00", listOf(eight), isRefunded = true),
      TestLine("1.00", listOf(TestRate("7.5")))
    )
    val calc = Calc(TestOrder(lines))
    // Each summary is rounded before adding: 0.80, plus 7.5% of 1.00 (0.075, rounded to 0.08),
    // gives 0.88.
    assertEquals("0.88", calc.tax.toString())
    assertEquals("0.88", calc.getTax(lines).toString())
    // Before refunds, 8% of 15.00 is 1.20; adding 0.075 gives 1.275, rounded half up to 1.28 or
    // kept at seven places below.
    assertEquals("1.28", calc.getTaxBeforeRefunds(lines).toString())
    assertEquals("1.2750000", calc.getTaxBeforeRefundsFractionalCents(lines).toString())
  }

  @Test
  fun serviceAndAdditionalCharges() {
    val lines = listOf(TestLine("50.00"))
    val percent = TestCharge(amount = p("7.00"), percentDecimal = d("10"))
    val fixed = TestCharge(amount = p("3.00"))
    val negative = TestCharge(amount = p("-2.00"))
    val calc = Calc(TestOrder(lines, percentServiceCharge = d("18"), additionalCharges = listOf(percent, fixed, negative)))
    assertEquals("9.00", calc.serviceCharge.toString())
    assertEquals("9.00", calc.getServiceCharge(lines).toString())

    // With a percent set, the 7.00 amount is not used: 10% of 50.00 is 5.00, and 10% of the 10.00
    // line passed in is 1.00.
    assertEquals("5.00", calc.getAdditionalCharge(percent).toString())
    assertEquals("1.00", calc.getAdditionalCharge(percent, listOf(TestLine("10.00"))).toString())
    assertEquals("3.00", calc.getAdditionalCharge(fixed).toString())
    // A negative amount gives zero, as does a charge with neither amount nor percent.
    assertEquals(Price.ZERO, calc.getAdditionalCharge(negative))
    assertEquals(Price.ZERO, calc.getAdditionalCharge(TestCharge()))
    val summaries = calc.getAdditionalChargeSummaries()
    // Summaries follow the order's charge list and keep the zero-valued charge.
    assertEquals(listOf("5.00", "3.00", "0.00"), summaries.map { it.charge.toString() })
    assertEquals(listOf(percent, fixed, negative), summaries.map { it.additionalCharge })
  }

  @Test
  fun orderFees() {
    val flatFee = TestLine("2.00", isOrderFee = true)
    val percentFee = TestLine("0.00", isOrderFee = true, percentage = d("2.5"))
    val lines = listOf(TestLine("60.00"), TestLine("20.00", isRefunded = true), flatFee, percentFee)
    val warnings = Warnings()
    val calc = Calc(TestOrder(lines), warnings)
    assertEquals("2.00", calc.getOrderFeePrice(flatFee).toString())
    // 2.5% of 80.00, the 60.00 and refunded 20.00 lines together, is 2.00.
    assertEquals("2.00", calc.getOrderFeePrice(lines, percentFee).toString())
    assertEquals("2.00", calc.orderFee.toString())
    assertEquals("2.00", calc.getOrderFee(lines).toString())
    assertEquals(Price.ZERO, calc.getOrderFee(null))

    // A line that is not an order fee gives zero and logs one warning.
    assertEquals(Price.ZERO, calc.getOrderFeePrice(lines[0]))
    assertEquals(1, warnings.messages.size)
    assertThrows<IllegalArgumentException> { calc.getOrderFeePrice(null, flatFee) }
  }

  @Test
  fun totalsAddTaxOnlyWithoutVat() {
    val eight = TestRate("8")
    val lines = listOf(
      TestLine("50.00", listOf(eight)),
      TestLine("10.00", listOf(eight), isRefunded = true),
      TestLine("2.00", isOrderFee = true)
    )
    val order = TestOrder(lines, percentServiceCharge = d("10"), additionalCharges = listOf(TestCharge(amount = p("3.00"))))
    val calc = Calc(order)
    // 50.00 plus 4.00 tax, the 2.00 fee, 5.00 service charge and the 3.00 charge is 64.00; the
    // refunded line is left out.
    assertEquals("64.00", calc.total.toString())
    assertEquals("64.00", calc.getTotal(lines).toString())
    // With the 10.00 line back, 60.00 plus 4.80 tax, the 2.00 fee, 6.00 service and 3.00 is 75.80.
    assertEquals("75.80", calc.totalBeforeRefunds.toString())
    assertEquals("75.80", calc.getTotalBeforeRefunds(lines).toString())

    val vat = Calc(TestOrder(listOf(TestLine("110.00", listOf(TestRate("10")))), isVat = true))
    assertEquals("110.00", vat.total.toString())
  }

  @Test
  fun paymentDetailsScaleEachPieceByThePaidShare() {
    val lines = listOf(TestLine("100.00", listOf(TestRate("10"))))
    val charge = TestCharge(amount = p("20.00"))
    val warnings = Warnings()
    val calc = Calc(TestOrder(lines, percentServiceCharge = d("10"), additionalCharges = listOf(charge)), warnings)

    // The whole order is 100.00 plus 10.00 tax, 10.00 service and the 20.00 charge, 140.00 in all.
    // So 35.00 is a quarter, and each piece is a quarter of its full value.
    val quarter = calc.getPaymentDetails(p("35.00"), lines)
    assertEquals(listOf("27.50 25.00 2.50"), quarter.taxSummaries.map(::summaryOf))
    assertEquals("2.50", quarter.serviceCharge.toString())
    assertEquals("5.00", quarter.additionalChargeSummaries.single().charge.toString())
    assertTrue(warnings.messages.isEmpty())

    val negative = calc.getPaymentDetails(p("-5.00"))
    assertEquals(listOf("0.00 0.00 0.00"), negative.taxSummaries.map(::summaryOf))
    assertEquals("Attempted to get payment details for negative amount: -5.00.  Using 0 instead.", warnings.messages.single())

    val over = calc.getPaymentDetails(p("200.00"))
    // 200.00 is capped at the 140.00 total, so the full amounts come back.
    assertEquals(listOf("110.00 100.00 10.00"), over.taxSummaries.map(::summaryOf))
    assertEquals("10.00", over.serviceCharge.toString())
    assertEquals(
      "Attempted to overpay.  Calculating payment details based on a payment of 140.00 instead of 200.00",
      warnings.messages.last()
    )
  }

  @Test
  fun vatConversionOfALinesPrice() {
    val calc = Calc(TestOrder(emptyList()))
    // 125.00 over 1.25, the two rates added, is 100.00.
    assertEquals("100.00", calc.getPriceWithoutVat(TestLine("125.00", listOf(TestRate("20"), TestRate("5")))).toString())
    val withFlat = TestLine("100.00", listOf(TestRate("20"), TestRate("0", flatTaxAmount = p("0.50"))))
    // 100.00 plus 20% is 120.00, plus the flat 0.50; the reverse below takes the 0.50 off before
    // dividing by 1.20.
    assertEquals("120.50", calc.getPriceWithVat(withFlat).toString())
    assertEquals("100.00", calc.getPriceWithoutVat(TestLine("120.50", withFlat.taxRates)).toString())

    val negative = TestLine("-1.00", negativePriceAllowed = true)
    assertThrows<IllegalArgumentException> { calc.getPriceWithoutVat(negative) }
    assertThrows<IllegalArgumentException> { calc.getPriceWithVat(negative) }
    val flatAbovePrice = TestLine("1.00", listOf(TestRate("0", flatTaxAmount = p("2.00"))))
    // A flat tax above the price would leave a negative base, and is rejected.
    assertThrows<IllegalArgumentException> { calc.getPriceWithoutVat(flatAbovePrice) }
  }

  @Test
  fun staticHelpers() {
    val flat = TestRate("0.00", flatTaxAmount = p("0.50"))
    @Suppress("DEPRECATION")
    val summary = Calc.getTaxSummary(flat, p("30.00"), false)
    assertEquals("30.50 30.00 0.50", summaryOf(summary))

    val eight = TestRate("8")
    val twice = TestLine("1.00", listOf(eight, eight))
    val once = TestLine("2.00", listOf(eight))
    // A line listing the rate twice appears twice in that rate's group.
    assertEquals(mapOf(eight to listOf(twice, twice, once)), Calc.groupByTaxRate(listOf(twice, once)))
    assertTrue(Calc.groupByTaxRate(null).isEmpty())

    // A flat tax needs a zero rate, here given as 0.00, and a positive flat amount; a 5% rate or a
    // negative amount disqualifies it.
    assertTrue(Calc.checkIfTaxRateIsFlatTax(flat))
    assertFalse(Calc.checkIfTaxRateIsFlatTax(TestRate("5", flatTaxAmount = p("0.50"))))
    assertFalse(Calc.checkIfTaxRateIsFlatTax(TestRate("0", flatTaxAmount = p("-0.50"))))

    // No tax applied needs the name and a zero rate; a flat amount or another name disqualifies
    // it.
    assertTrue(Calc.checkIfTaxRateIsNoTaxApplied(TestRate("0.00", name = Calc.NO_TAX_APPLIED)))
    assertFalse(Calc.checkIfTaxRateIsNoTaxApplied(TestRate("0", flatTaxAmount = p("0.50"), name = Calc.NO_TAX_APPLIED)))
    assertFalse(Calc.checkIfTaxRateIsNoTaxApplied(TestRate("0")))

    assertEquals("0.6666667", Calc.divideFixedScale(d("2"), d("3")).toString())
  }

  @Test
  fun validatorReplacesOutOfRangeValuesWithDefaultsAndWarns() {
    val warnings = Warnings()
    // 150% is outside 0..100, so the service charge falls back to 0, with one warning.
    val calc = Calc(TestOrder(listOf(TestLine("50.00")), percentServiceCharge = d("150")), warnings)
    assertEquals(Price.ZERO, calc.serviceCharge)
    assertEquals("Invalid percentage 150 for percent service charge.  Using 0 instead.", warnings.messages.single())
    // A split of 101% falls back to the whole line and adds a second warning.
    assertEquals("10.00", calc.getExtendedPrice(TestLine("10.00", splitPercent = d("101"))).toString())
    assertEquals(2, warnings.messages.size)

    assertEquals(Price.ZERO, calc.getExtendedPrice(TestLine("-4.00")))
    assertEquals(3, warnings.messages.size)
    assertEquals("-4.00", calc.getExtendedPrice(TestLine("-4.00", negativePriceAllowed = true)).toString())
    assertEquals(3, warnings.messages.size)
  }
}
