package xml;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Turns one kind of element, named by namespace URI and local name, into an object.
 * SAXObjectFilter calls it when the element ends.
 */
public interface ObjectHandler
{
    /**
     * SAXObjectFilter treats a null URI like the empty one.
     */
    public String getURI();

    /**
     * Registering a second handler with the same URI and local name replaces the first.
     */
    public String getLocalName();

    /**
     * @param atts the element's attributes
     * @param children the objects of the owned child elements and the non-blank text inside the
     *   element (as Strings), in document order
     * @param loc where the element is in the document (may be null)
     */
    public Object handle(Attributes atts, List<?> children, Locator loc)
        throws SAXException;
}
