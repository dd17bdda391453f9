/*
 * Keeps one shared, server-filled list of currency rates that screens query by currency code.
 * Callers add currency filters, which grows the filter array and sends a network request with the
 * caller as callback. The request writes the filters out through appendTo and passes the response
 * to parseFrom, which replaces the list contents with name and rate pairs. findRate then reads
 * from these cached entries, so a code loaded earlier needs no new request.
 */
package app.exchange;

import app.Callback;
import app.ListHolder;
import app.NetworkRequest;

import util.XmlParser;

import java.util.Vector;

/**
 * Server-backed list of exchange rates for money transfer providers.
 */
public final class ExchangeRateRequest extends Vector implements ListHolder
{
    private static ExchangeRateRequest instance;
    private String[] filters = {"", "", "", "", ""};

    /**
     * Lazily created singleton, so filters and loaded rates persist across every screen that calls
     * getInstance.
     */
    public static ExchangeRateRequest getInstance()
    {
        if (instance == null) {
            instance = new ExchangeRateRequest();
        }
        return instance;
    }

    public final boolean isActive()
    {
        return true;
    }

    public final void addFilter(String filter, Callback callback)
    {
        this.addFilters(new String[]{filter}, callback);
    }

    public final void addFilters(String[] filters, Callback callback)
    {
        int i = 0;
        for (; i < filters.length; ++i) {
            boolean add = true;
            int j = 0;
            // Existing filters are compared without regard to case, and each new filter is stored
            // upper-cased, so "usd" after "USD" adds nothing. Because this.filters is replaced
            // inside the outer loop, a repeat later in the same argument array is also caught.
            for (; j < this.filters.length; ++j) {
                if (this.filters[j].toUpperCase().equals(filters[i].toUpperCase())) {
                    add = false;
                }
            }
            if (add) {
                String[] existing = this.filters;
                this.filters = new String[this.filters.length + 1];
                System.arraycopy(existing, 0, this.filters, 0, existing.length);
                this.filters[this.filters.length - 1] = filters[i].toUpperCase();
            }
        }
        // The request is sent even when no new filter was added.
        new NetworkRequest().execute(this, callback);
    }

    public final int getId()
    {
        return 485;
    }

    public final void appendTo(StringBuffer buffer)
    {
        // Joins all filters with commas under the extra name "filter"; for example, entries A, B
        // and C give "A,B,C".
        String joined = "";
        for (int i = 0; i < this.filters.length; ++i) {
            joined = joined + this.filters[i];
            if (i != this.filters.length - 1) {
                joined = joined + ",";
            }
        }
        buffer.append(NetworkRequest.wrapExtra("filter", joined));
    }

    public final void parseFrom(XmlParser parser)
    {
        ensureCapacity(this.filters.length);
        // Earlier entries are dropped, so the list holds only the latest response.
        removeAllElements();
        // Reads until the parser reports event type 1. Each "rate" element seen at event type 2
        // adds one RateEntry from its name and rate_1pb attributes.
        while (parser.getEventType() != 1) {
            if ("rate".equals(parser.getName())) {
                if (parser.getEventType() == 2) {
                    addElement(new RateEntry(parser.getAttribute("name"), parser.getAttribute("rate_1pb")));
                }
            }
            parser.next();
        }
    }

    public final String findRate(String currency)
    {
        int i = 0;
        for (; i < size(); ++i) {
            // Linear search that ignores case; returns null when no entry matches.
            if (((RateEntry) elementAt(i)).getName().toUpperCase().equals(currency.toUpperCase())) {
                return RateEntry.getRate((RateEntry) elementAt(i));
            }
        }
        return null;
    }

    public final String getDescription()
    {
        return "Информация о курсе валюты успешно получена";
    }

}
