/*
 * Computes an order's money figures from its line items. Each line's extended price, adjusted by
 * its modifications and line discount, is summed into a subtotal. The order's percent, amount and
 * combo discounts are turned into a single multiplier. The discounted subtotal is then split by
 * tax rate into tax summaries, which feed the tax, service charge, total and pro-rated payment
 * figures. Each instance is bound to one order, logger and validator, all fixed at construction,
 * and line prices, quantities, split percents, modifications and discounts are read through that
 * validator. Methods that take a collection of lines still take the discount multiplier from the
 * whole order.
 */
package com.calvotro.core.internal.calc;

import com.calvotro.core.internal.Lists;
import com.calvotro.core.internal.Maps;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Calc {
    public static final Decimal HUNDRED = new Decimal(100L);

    /**
     * Divides to seven decimal places with HALF_UP rounding, so ratios such as 50 / 100 =
     * 0.5000000 keep their precision until the later rounding to cents.
     */
    public static Decimal divideFixedScale(Decimal dividend, Decimal divisor) {
        return dividend.divide(divisor, 7, RoundingMode.HALF_UP);
    }

    private final Order order;
    private final Logger log;
    private final Validator validator;

    public Calc(Order order) {
        this(order, null);
    }

    /**
     * A null logger is replaced by NoLog so later warn calls need no null check; the validator is
     * built from the same order and logger.
     */
    public Calc(Order order, Logger log) {
        if (order == null) {
            throw new NullPointerException("order cannot be null");
        }
        if (log == null) {
            log = new NoLog();
        }
        this.order = order;
        this.log = log;
        this.validator = new Validator(order, log);
    }

    /**
     * Discards every warning.
     */
    private class NoLog implements Logger {
        @Override
        public void warn(String s) {}
    }

    /**
     * Holds gross, net and tax for one tax rate; each place in Calc that builds one derives one of
     * the three amounts from the other two, so that net plus tax matches gross.
     */
    public static class TaxSummary {
        public final Price gross;
        public final Price net;
        public final Price tax;
        public final TaxRate taxRate;

        public TaxSummary(Price gross, Price net, Price tax, TaxRate taxRate) {
            this.gross = gross;
            this.net = net;
            this.tax = tax;
            this.taxRate = taxRate;
        }
    }

    /**
     * Only Calc can create this, through the private constructor, and the summary list is wrapped
     * read-only.
     */
    public static class PaymentDetails {
        public final List<TaxSummary> taxSummaries;
        public final Price serviceCharge;

        private PaymentDetails(List<TaxSummary> taxSummaries, Price serviceCharge) {
            this.taxSummaries = Collections.unmodifiableList(taxSummaries);
            this.serviceCharge = serviceCharge;
        }
    }

    public interface Logger {
        void warn(String message);
    }

    public interface LineItem {
        Price getPrice();
        boolean allowNegativePrice();
        Decimal getUnitQuantity();
        boolean isRefunded();
        boolean isExchanged();
        Collection<TaxRate> getTaxRates();
        Price getModification();
        Price getAmountDiscount();
        Decimal getSplitPercent();
    }

    public interface TaxRate {
        String getId();
        Decimal getRate();
    }

    public interface Order {
        boolean isVat();
        boolean isTaxRemoved();
        Collection<? extends LineItem> getLineItems();
        Price getComboDiscount();
        Price getAmountDiscount();
        Decimal getPercentDiscount();
        Price getTip();
        Decimal getPercentServiceCharge();
    }

    /**
     * Multiplies price by unit quantity and then by the split ratio, rounding to cents once at the
     * end; for example 2.50 × 3 × (50 / 100) = 3.75.
     */
    public Price getExtendedPrice(LineItem line) {
        Price price = validator.getPrice(line);
        Decimal unitQty = validator.getUnitQuantity(line);
        Decimal splitRatio = divideFixedScale(validator.getSplitPercent(line), HUNDRED);
        return price
            .multiply(unitQty)
            .multiply(splitRatio)
            .round();
    }

    /**
     * A negative extended price is returned as is, skipping modifications and discounts. Otherwise
     * the modifications and the line discount are scaled by the same split ratio as the price. A
     * discount larger than the modified price yields zero rather than a negative amount: 10.00 +
     * 1.00 with a 12.00 discount gives 0.00.
     */
    public Price getPriceWithModificationsAndDiscounts(LineItem line) {
        Price extendedPrice = this.getExtendedPrice(line);
        if (extendedPrice.isLessThan(Price.ZERO)) {
            return extendedPrice;
        }
        Decimal splitRatio = divideFixedScale(validator.getSplitPercent(line), HUNDRED);
        Price modifications = validator.getModification(line).multiply(splitRatio).round();
        extendedPrice = extendedPrice.add(modifications);
        Price totalDiscount = validator.getLineAmountDiscount(line).multiply(splitRatio).round();
        if (totalDiscount.isGreaterThan(extendedPrice)) {
            return Price.ZERO;
        }
        return extendedPrice.subtract(totalDiscount);
    }

    /**
     * Only this order-wide form subtracts the combo discount; the collection overload leaves it
     * in.
     */
    public Price getLineSubtotal() {
        Price subtotal = this.getLineSubtotal(order.getLineItems());
        return subtotal.subtract(validator.getComboDiscount());
    }

    /**
     * Exchanged and refunded lines add nothing, and a null collection gives zero.
     */
    public Price getLineSubtotal(Collection<? extends LineItem> lineItems) {
        if (lineItems == null) {
            return Price.ZERO;
        }
        Price subtotal = Price.ZERO;
        for (LineItem li : lineItems) {
            if (li.isExchanged() || li.isRefunded()) {
                continue;
            }
            subtotal = subtotal.add(this.getPriceWithModificationsAndDiscounts(li));
        }
        return subtotal;
    }

    /**
     * Returns the fraction of the whole order's subtotal left after order discounts, to seven
     * places. Example: a subtotal of 50.00 at 10 percent gives 5.00; adding an amount discount of
     * 3.00 and a combo of 2.00 makes 10.00, so (50.00 - 10.00) / 50.00 = 0.8. A subtotal of zero
     * or less yields 1, which avoids dividing by zero, and discounts above the subtotal yield 0.
     */
    public Decimal getDiscountMultiplier() {
        Price subtotal = this.getLineSubtotal(order.getLineItems());
        if (subtotal.compareTo(Decimal.ZERO) <= 0) {
            return Decimal.ONE;
        }

        Decimal percentDiscount = validator.getOrderPercentDiscount();
        Price percentDiscountAmount = subtotal
            .multiply(percentDiscount)
            .divide(HUNDRED)
            .round();

        Price orderDiscount = percentDiscountAmount
            .add(validator.getOrderAmountDiscount())
            .add(validator.getComboDiscount());

        if (orderDiscount.isGreaterThan(subtotal)) {
            return Decimal.ZERO;
        }
        Price discountedSubtotal = subtotal.subtract(orderDiscount);

        return divideFixedScale(discountedSubtotal, subtotal);
    }

    public Price getDiscountedSubtotal() {
        return getDiscountedSubtotal(order.getLineItems());
    }

    /**
     * Applies the multiplier computed from all of the order's lines to this collection's subtotal,
     * so a subset of lines carries its proportional share of the order discounts, combo included.
     */
    public Price getDiscountedSubtotal(Collection<? extends LineItem> lineItems) {
        Price lineSubtotal = this.getLineSubtotal(lineItems);
        return lineSubtotal
            .multiply(getDiscountMultiplier())
            .round();
    }

    public List<TaxSummary> getTaxSummaries() {
        return getTaxSummaries(order.getLineItems());
    }

    /**
     * An order with tax removed returns an empty list, which also makes getTax zero.
     */
    public List<TaxSummary> getTaxSummaries(Collection<? extends LineItem> lineItems) {
        List<TaxSummary> summaries = Lists.newArrayList();
        if (order.isTaxRemoved()) {
            return summaries;
        }

        // A line with several tax rates lands in several groups, so its amount counts toward each
        // of those rates.
        Map<TaxRate, List<LineItem>> lineItemsByTaxRate =
            groupByTaxRate(lineItems);

        for(Map.Entry<TaxRate, List<LineItem>> entry : lineItemsByTaxRate.entrySet()) {
            TaxRate taxRate = entry.getKey();
            List<LineItem> linesForThisRate = entry.getValue();

            // VAT prices already include tax, so the net is backed out. A rate of 20 gives a
            // divisor of 1.2, and a gross of 12.00 splits into net 10.00 and tax 2.00.
            if (order.isVat()) {
                Price gross = getDiscountedSubtotal(linesForThisRate);

                Decimal taxDivisor = divideFixedScale(taxRate.getRate(), HUNDRED).add(Decimal.ONE);

                Price net = gross.divide(taxDivisor).round();
                Price tax = gross.subtract(net);

                summaries.add(new TaxSummary(gross, net, tax, taxRate));
            } else {
                Price net = getDiscountedSubtotal(linesForThisRate);
                Price tax = net.multiply(taxRate.getRate()).divide(HUNDRED).round();
                Price gross = net.add(tax);

                summaries.add(new TaxSummary(gross, net, tax, taxRate));
            }
        }

        return summaries;
    }

    /**
     * Groups lines by TaxRate equality, so distinct objects for the same rate form separate groups
     * unless TaxRate defines equals and hashCode. Lines are not filtered here; exchanged and
     * refunded lines are dropped later by getLineSubtotal.
     */
    static Map<TaxRate, List<LineItem>> groupByTaxRate(Collection<? extends LineItem> lineItems) {
        Map<TaxRate, List<LineItem>> map = Maps.newHashMap();

        if (lineItems == null) {
            return map;
        }

        for (LineItem li : lineItems) {

            List<TaxRate> taxRates = new ArrayList<TaxRate>(li.getTaxRates());

            for (TaxRate taxRate : taxRates) {
                List<LineItem> linesForTaxRate = map.get(taxRate);
                if (linesForTaxRate == null) {
                    linesForTaxRate = Lists.newArrayList();
                    map.put(taxRate, linesForTaxRate);
                }
                linesForTaxRate.add(li);
            }
        }

        return map;
    }

    public Price getServiceCharge() {
        return getServiceCharge(order.getLineItems());
    }

    /**
     * Takes a percentage of the discounted subtotal before tax; for example 5 percent of 40.00 is
     * 2.00.
     */
    public Price getServiceCharge(Collection<? extends LineItem> lines) {
        Decimal percentServiceCharge = validator.getPercentServiceCharge();
        Price subtotal = getDiscountedSubtotal(lines);
        Price serviceCharge = subtotal
            .multiply(percentServiceCharge)
            .divide(HUNDRED)
            .round();
        return serviceCharge;
    }

    public Price getTax() {
        return getTax(order.getLineItems());
    }

    /**
     * Sums the tax of each rate's summary, so a line with several rates contributes once per rate.
     */
    public Price getTax(Collection<? extends LineItem> lines) {
        Price tax = Price.ZERO;
        for (TaxSummary ts : getTaxSummaries(lines)) {
            tax = tax.add(ts.tax);
        }
        return tax;
    }

    public Price getTotal() {
        return getTotal(order.getLineItems());
    }

    /**
     * Under VAT the tax is already inside the discounted subtotal, so tax is added only for
     * non-VAT orders.
     */
    public Price getTotal(Collection<? extends LineItem> lines) {
        Price subtotal = getDiscountedSubtotal(lines);
        Price tax = Price.ZERO;
        if (!order.isVat()) {
            tax = getTax(lines);
        }
        Price serviceCharge = getServiceCharge(lines);

        Price total = subtotal.add(tax).add(serviceCharge);
        return total;
    }

    public PaymentDetails getPaymentDetails(Price payment) {
        return getPaymentDetails(payment, order.getLineItems());
    }

    /**
     * Returns the tax, net, and gross amount for a partial payment of an order or check.
     * @param payment the payment amount. Should be less than or equal to the total.
     * @param lines if this is a payment for a check, this is the list of line items for this check.  If this is a payment for the entire order, then this should be all line items of the order.
     */
    public PaymentDetails getPaymentDetails(Price payment, Collection<? extends LineItem> lines) {
        // A negative payment is logged and treated as zero.
        if (payment.isLessThan(Price.ZERO)) {
            log.warn("Attempted to get payment details for negative amount: " + payment + ".  Using 0 instead.");
            payment = Price.ZERO;
        }

        List<TaxSummary> taxSummaries = getTaxSummaries(lines);
        Price serviceCharge = getServiceCharge(lines);
        Price total = getTotal(lines);

        // Caps an overpayment at the total so the payment fraction cannot exceed 1.
        if (payment.isGreaterThan(total)) {
            log.warn("Attempted to overpay.  Calculating payment details based on a payment of " + total + " instead of " + payment);
            payment = total;
        }

        Decimal paymentPercent;
        // A zero total counts as full payment, which avoids dividing by zero.
        if (total.equals(Price.ZERO)) {
            paymentPercent = Decimal.ONE;
        } else {
            paymentPercent = divideFixedScale(payment, total);
        }

        List<TaxSummary> partialTaxSummaries = new ArrayList<TaxSummary>();

        // Scales gross and tax by the payment fraction and derives net as their difference, so the
        // three still add up after rounding. For example, half of gross 20.00 and tax 2.00 gives
        // 10.00 and 1.00, with net 9.00.
        for(TaxSummary ts : taxSummaries) {
            Price gross = ts.gross.multiply(paymentPercent).round();
            Price tax = ts.tax.multiply(paymentPercent).round();
            Price net = gross.subtract(tax);

            TaxSummary partialTaxSummary = new TaxSummary(gross, net, tax, ts.taxRate);
            partialTaxSummaries.add(partialTaxSummary);
        }

        // The service charge is scaled by the same payment fraction as the tax summaries.
        return new PaymentDetails(partialTaxSummaries, serviceCharge.multiply(paymentPercent).round());
    }
}
