/*
 * Closes an element opened by Element.start, keeping its handler and names so endElement matches
 * startElement; characters may be sent first, and end must follow any nested children.
 */
package xml;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class EndElement
{
    private final ContentHandler handler;
    private final String nsuri;
    private final String localName;
    private final String qName;

    public EndElement(ContentHandler handler,
                      String nsuri, String localName, String qName)
    {
        this.handler = handler;
        this.nsuri = nsuri;
        this.localName = localName;
        this.qName = qName;
    }

    public EndElement characters(char[] ch)
        throws SAXException
    {
        handler.characters(ch, 0, ch.length);
        return this;
    }

    public void end()
        throws SAXException
    {
        handler.endElement(nsuri, localName, qName);
    }
}
