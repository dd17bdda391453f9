package app.payment2;

import javax.microedition.lcdui.Image;

import app.util.Encoder;
import app.util.XmlParser;

/**
 * Password recovery with a captcha (request 459). The first run asks the server for a captcha
 * picture; a run with restoring set sends the characters read from it, and the server answers 354
 * with a new picture when they do not match, or sends a new password by SMS.
 */
public final class SessionManager implements ExtraSource {
	private static SessionManager instance;
	/** Set before start when the next run sends the code; the run takes it back. */
	public static boolean restoring;
	/** The captcha of the last answer. */
	public Image captchaImage;
	private String code;
	private boolean sendCode;

	public static SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	public final void setCode(String code) {
		this.code = code;
	}

	public final void start(PaymentValidator listener) {
		sendCode = restoring;
		restoring = false;
		new AccountRequest().send(this, listener);
	}

	public final int getType() {
		return 459;
	}

	public final boolean isSupported() {
		return true;
	}

	public final String getValue() {
		return "SMS с новым паролем отправлено на номер +7" + UserAccount.getInstance().getPhone();
	}

	public final void appendXml(StringBuffer xml) {
		if (sendCode) {
			xml.append(AccountRequest.tag("captcha", Encoder.encode(code)));
		}
	}

	/** The picture comes as the hexadecimal digits of its PNG bytes. */
	public final void parse(XmlParser parser) {
		while (parser.getEventType() != XmlParser.END_TAG || !"response".equals(parser.getName())) {
			if ("captcha".equals(parser.getName()) && parser.getEventType() == XmlParser.START_TAG) {
				String hex = parser.getText();
				byte[] png = new byte[hex.length() / 2];
				for (int i = 0; i < png.length; i++) {
					png[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
				}
				captchaImage = Image.createImage(png, 0, png.length);
			}
			parser.next();
		}
	}
}
