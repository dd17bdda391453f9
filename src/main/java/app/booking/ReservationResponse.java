/*
 * Request source of type 70 that sends an account number and the provider's type as XML, then
 * reads the reservation's sum, route, passenger count and fare info from the reply. start clears
 * the loaded flag before each request, so isLoaded turns true only once parse finds the data.
 * getValue returns a success message that is set at the same moment.
 */
package app.booking;

import app.util.XmlParser;

import app.payment2.AccountRequest;
import app.payment2.ExtraSource;
import app.payment2.PaymentValidator;

public final class ReservationResponse implements ExtraSource {

	public String accountNo;
	private BookingForm screen;
	private boolean loaded = false;
	private String message;
	public String sum;
	public String route;
	public int passengers;
	public String fareInfo;

	public final void start(BookingForm screen, PaymentValidator next) {
		this.loaded = false;
		this.screen = screen;
		new AccountRequest().send(this, next);
	}

	public final boolean isSupported() {
		return true;
	}

	public final int getType() {
		return 70;
	}

	public final void appendXml(StringBuffer xml) {
		xml.append("<a>").append(this.accountNo).append("</a>");
		xml.append("<p>").append(this.screen.type).append("</p>");
	}

	public final void parse(XmlParser parser) {
		// The loop runs until it reaches the end tag of a. The first a start tag it meets fills
		// the fields and breaks out, so any later a elements are ignored. A missing or non-numeric
		// p attribute makes Integer.parseInt throw before loaded is set.
		while (!"a".equals(parser.getName()) || parser.getEventType() != XmlParser.END_TAG) {
			parser.next();
			if ("a".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
				this.sum = parser.getAttribute("sum");
				this.route = parser.getAttribute("r");
				this.passengers = Integer.parseInt(parser.getAttribute("p"));
				this.fareInfo = parser.getAttribute("fi");
				this.loaded = true;
				this.message = "Информация о бронировании билета успешно получена";
				break;
			}
		}
	}

	public final String getValue() {
		return this.message;
	}

	public final boolean isLoaded() {
		return this.loaded;
	}
}
