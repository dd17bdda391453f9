package app.util;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pull parser of the answers: kXML 2 does the parsing, with event codes 1 = end of document,
 * 2 = start tag, 3 = end tag, 4 = text. Reading past a broken answer throws a RuntimeException, so the
 * parsing loops stop instead of running on.
 */
public final class XmlParser extends KXmlParser {

    public XmlParser(Reader reader) {
        try {
            setInput(reader);
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** The code of the current event. */
    public final int getEventType() {
        try {
            return super.getEventType();
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final int next() {
        try {
            return super.next();
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e.toString());
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * The text of the element of the current start tag; the parser stays on that text (on the end
     * tag when the element is empty), so the caller's next() reaches the element's end tag.
     */
    public final String nextText() {
        return next() == TEXT ? super.getText() : "";
    }

    /** The text of the current event; at a start tag, the text of that element (see nextText). */
    public final String getText() {
        return getEventType() == START_TAG ? nextText() : super.getText();
    }

    /** The value of the attribute of the current start tag, or null. */
    public final String getAttribute(String name) {
        return getAttributeValue(null, name);
    }
}
