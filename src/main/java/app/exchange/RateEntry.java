package app.exchange;

/**
 * Immutable item for exchange rates for a particular currency code.
 */
final class RateEntry
{
    private String name;
    private String rate;

    /**
     * Creates a rate entry.
     *
     * @param name currency code
     * @param rate exchange rate info
     */
    public RateEntry(String name, String rate)
    {
        this.name = name;
        this.rate = rate;
    }

    public final String getName()
    {
        return this.name;
    }

    /**
     * Returns the rate of the given entry.
     *
     * @param rate entry to read
     * @return exchange rate info
     */
    static String getRate(RateEntry rate)
    {
        return rate.rate;
    }

}
