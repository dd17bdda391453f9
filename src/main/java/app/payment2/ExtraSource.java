/*
 * Contract for an object that adds typed extra elements to a request's XML and parses the
 * response.
 */
package app.payment2;

import app.util.XmlParser;

public interface ExtraSource {
	int getType();
	boolean isSupported();
	String getValue();
	void appendXml(StringBuffer xml);
	void parse(XmlParser parser);
}
