package core;

/**
 * Interface for populate data for commands that could provide XML
 * data to Internet and parse resultCode from its response.
 */
public interface XmlCommand {

    /**
     * Get action number of this XML command.
     * @return   action id
     */
    public int getAction();

    /**
     * Append XML data to specified buffer.
     * @param   buff   buffer to be filled with this XML command & data.
     */
    public void appendXml(StringBuffer buff);

    /**
     * Response with data if any that needs to be processed by this object.
     * This object must parse XML elements and put data they contain
     * to its internals.
     * @param   type  type of response data
     * @param   ts    source of XML events
     * @throws  Throwable
     * @return  Action code.
     */
    public int parseResponse(int  type, kxml.a ts) throws Throwable;
}
