package com.calvotro.core.internal;

/**
 * General helper functions for money.
 */
public class MoneyUtils {

  /**
   * Values are in cents, 100 per dollar, matching the units of getBillAmounts.
   */
  private enum Denomination {
    FIVE(5 * 100),
    TEN(10 * 100),
    TWENTY(20 * 100);

    private final long currencyAmount;

    Denomination(long currencyAmount) {
      this.currencyAmount = currencyAmount;
    }

    public long getCurrencyAmount() {
      return this.currencyAmount;
    }

  }

  /**
   * Returns a list of the suggested bill amounts.
   * <p>
   * The amount is rounded to the nearest $5. The suggestions are multiples of the largest
   * denomination ($20, $10 or $5) for which all options fit below the rounded amount; the last
   * suggestion is always the rounded amount itself. If the rounded amount is below
   * numberOfOptions $5 bills, fewer options are returned.
   *
   * @param maxAmount  the total of the bill
   * @param numberOfOptions  the number of increment to return
   * @return         an array of round amounts which are the suggested values of the bill
   */
  public static Long[] getBillAmounts(long maxAmount, int numberOfOptions) {
    int ONEDOLLAR = 100; // a dollar in standard units

    // Round the value to the nearest $5
    maxAmount = 5 * ONEDOLLAR * (int) Math.round((double) maxAmount / Denomination.FIVE.getCurrencyAmount());

    long maxPaymentTwenties = 20 * ONEDOLLAR * numberOfOptions;
    long maxPaymentTens = 10 * ONEDOLLAR * numberOfOptions;
    long maxPaymentFives = 5 * ONEDOLLAR * numberOfOptions;

    // Only offer as many options as there are $5 steps in the amount
    int low = numberOfOptions;
    if (maxAmount < maxPaymentFives) {
      // Example: $12 rounds to 1000 cents; with 3 options, 1500 exceeds it, so only 2 amounts are
      // returned.
      low = (int) (maxAmount / Denomination.FIVE.getCurrencyAmount());
    }

    // Largest step whose numberOfOptions multiples all fit within the rounded amount.
    Denomination smallestIncrement = Denomination.FIVE;

    // * Choose the appropriate minimum increment
    if (maxAmount >= maxPaymentTwenties) {
      smallestIncrement = Denomination.TWENTY;
    } else if (maxAmount >= maxPaymentTens) {
      smallestIncrement = Denomination.TEN;
    }

    // low is 0 when the rounded amount is below $5; then no amounts are suggested.
    Long[] billAmounts = new Long[low];

    for (int i = 0; i < low; i++) {
      billAmounts[i] = smallestIncrement.getCurrencyAmount() * (i+1);
    }

    // The last slot always holds the rounded amount. Example: $47 rounds to 4500 with 3 options,
    // giving 1000, 2000, 4500.
    if (low > 0) {
      billAmounts[low-1] = maxAmount;
    }


    return billAmounts;
  }

}
