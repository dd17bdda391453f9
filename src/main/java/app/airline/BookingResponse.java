/*
 * Holds one booking lookup. request stores the airline and sends this object through
 * NetworkRequest, and toXml writes the booking code and the airline's type. parseResponse fills
 * the amount, route, passenger count and flight text that BookingScreen displays, and found marks
 * whether that happened.
 */
package app.airline;

import app.Callback;
import app.ListHolder;
import app.NetworkRequest;

import xml.XmlParser;

public final class BookingResponse implements ListHolder {
    private boolean found = false;
    private String message;
    private Airline airline;
    public String ticketRoute;
    public String ticketSum;
    public int passengerCount;
    public String flightInfo;
    public String routeName;

    /**
     * Clears found first so a result from an earlier lookup cannot survive a new one. ticketSum
     * must already hold the booking code, because toXml reads it.
     */
    public final void request(Airline airline, Callback callback) {
        this.found = false;
        this.airline = airline;
        new NetworkRequest().execute(this, callback);
    }


    public final boolean isValid() {
        return true;
    }


    public final int getType() {
        // BookingScreen compares response types against 70 to recognise this lookup.
        return 70;
    }


    public final void toXml(StringBuffer buffer) {
        buffer.append("<a>").append(this.ticketSum).append("</a>");
        buffer.append("<p>").append(this.airline.type).append("</p>");
    }


    /**
     * Reads the attributes of the first a element with event type 2. The sum attribute goes into
     * routeName, which BookingScreen parses as the amount. A missing or non-numeric p attribute
     * makes Integer.parseInt throw NumberFormatException.
     */
    public final void parseResponse(XmlParser parser) {
        // Read until the opening "a" element; it carries the booking details as attributes
        while (!"a".equals(parser.getName()) || parser.getEventType() != 3) {
            parser.next();
            if ("a".equals(parser.getName()) && parser.getEventType() == 2) {
                this.routeName = parser.getAttribute("sum");
                this.ticketRoute = parser.getAttribute("r");
                this.passengerCount = Integer.parseInt(parser.getAttribute("p"));
                this.flightInfo = parser.getAttribute("fi");
                this.found = true;
                this.message = "Информация о бронировании билета успешно получена";
                return;
            }
        }
    }


    public final String getMessage() {
        return this.message;
    }


    public final boolean isFound() {
        return this.found;
    }
}
