/*
 * Builds SAX start-element events fluently: attr calls collect attributes, and start sends
 * startElement to a ContentHandler and returns an EndElement that closes the same element later.
 */
package xml;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class Element
{
    private final String nsuri;
    private final String nsname;
    private final String name;

    private final AttributesImpl attrs;

    public Element(String nsuri, String nsname, String name)
    {
        attrs = new AttributesImpl();

        this.nsuri = nsuri;
        this.nsname = nsname;
        this.name = name;
    }

    /**
     * A null value adds nothing, so optional attributes can be passed without a check; every
     * attribute has an empty namespace URI and type CDATA.
     */
    public Element attr(String name, String value)
    {
        if (value != null)
            attrs.addAttribute("", name, name, "CDATA", value);
        return this;
    }

    public Element attr(String name, boolean flag)
    {
        attrs.addAttribute("", name, name, "CDATA", flag ? "true" : "false");
        return this;
    }

    public EndElement start(ContentHandler handler)
        throws SAXException
    {
        // An empty prefix gives the bare local name, otherwise prefix:name, e.g. "svg" and "rect"
        // give "svg:rect".
        String qName = "".equals(nsname) ? name : nsname + ":" + name;

        handler.startElement(nsuri, name, qName, attrs);

        return new EndElement(handler, nsuri, name, qName);
    }
}
