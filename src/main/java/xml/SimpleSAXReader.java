/*
 * Source that pushes its whole content as SAX events into a handler.
 */
package xml;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface SimpleSAXReader
{
    public void parse(ContentHandler contentHandler)
        throws IOException, SAXException;
}
