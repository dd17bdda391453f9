/*
 * Checks how a payment's total in kopecks is built from a percentage, a fixed fee and the fee's
 * minimum and maximum. It also checks that an operator rule keeps the maximum, and how amount
 * strings are read into kopecks and trimmed.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FeeTest {

    /**
     * Builds provider 500 with the given commission rule and returns the total in kopecks that a
     * payment of the given amount charges.
     */
    private static long charged(String amount, String percent, int fixed, int min, int max) {
        Provider provider = new Provider(500);
        provider.rateRule = percent;
        provider.fixedFee = fixed;
        provider.minFee = min;
        provider.maxFee = max;
        return new Payment(provider).computeFee(amount);
    }

    @Test
    public void commissionIsAPercentKeptBetweenItsLimitsPlusAFixedFee() {
        // 2.5% of 100 roubles is 2.50, so 10000 + 250 = 10250 kopecks.
        assertEquals(10250, charged("100", "2.5", 0, 0, 0));
        // 250 kopecks is below the 1000 minimum, so 10000 + 1000 = 11000.
        assertEquals("at least the minimum", 11000, charged("100", "2.5", 0, 1000, 0));
        // 2.5% of 1000 roubles is 2500 kopecks, cut to the maximum of 500, giving 100000 + 500 =
        // 100500.
        assertEquals("at most the maximum", 100500, charged("1000", "2.5", 0, 0, 500));
        assertEquals(10300, charged("100", "0", 300, 0, 0));
        assertEquals(12345, charged("123.45", "0", 0, 0, 0));

        Provider provider = new Provider(500);
        provider.rateRule = "5";
        provider.maxFee = 500;
        // The rule of account 1004 sets 5%, 5000 kopecks on 1000 roubles, but the maximum of 500
        // set before still applies.
        provider.applyRule(new Account(1004));
        assertEquals("an operator's rule keeps the default rule's maximum", 100500,
                new Payment(provider).computeFee("1000"));
    }

    @Test
    public void amountsAreReadInKopecks() {
        assertEquals(12350, Payment.parseAmount("123.5"));
        // Only two decimals are kept, so the third digit is dropped rather than rounded.
        assertEquals(12345, Payment.parseAmount("123.456"));
        assertEquals("100", Payment.trimZeros("100.00"));
        assertEquals("100.50", Payment.trimZeros("100.50"));
    }
}
