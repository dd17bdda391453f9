/*
 * Contract for objects that send an XML request through writeXml and parse the reply with readXml.
 */
package app.payment;

public abstract interface XmlSerializable
{
    public abstract boolean isXmlEnabled();

    public abstract int getKind();

    public abstract void writeXml(StringBuffer buffer);

    public abstract void readXml(XmlReader parser) throws Throwable;

    public abstract String getMessage();
}
