package xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A SAX filter that turns the elements its handlers own into objects. An owned element and
 * everything inside it is held back; when it ends, its handler gets the objects of the owned
 * child elements (and non-blank text, as Strings) in order. An owned element outside any other
 * owned element is top-level: if its object is a DOM node, that node is sent on as SAX events.
 * Elements nobody owns pass through unchanged; unowned elements inside an owned one are dropped,
 * their text going to the owner.
 */
public class SAXObjectFilter
    extends XMLFilterImpl
{
    /** An owned element being read. */
    private static class Frame
    {
        /**
         * Handles the element when it ends.
         */
        final ObjectHandler handler;
        final Attributes atts;
        final List<Object> children = new ArrayList<Object>();
        final StringBuilder text = new StringBuilder();

        Frame(ObjectHandler handler, Attributes atts)
        {
            this.handler = handler;
            // The attributes are copied because a SAX parser may reuse the Attributes object after
            // startElement returns.
            this.atts = new AttributesImpl(atts);
        }

        void flushText()
        {
            // Whitespace-only runs are dropped; each other run becomes its own String child in
            // document order.
            if (text.toString().trim().length() > 0) {
                children.add(text.toString());
            }
            text.setLength(0);
        }
    }

    private final TransformerFactory factory;
    private final Map<String,ObjectHandler> handlers =
        new HashMap<String,ObjectHandler>();
    /**
     * Stack of open owned elements; the last is the innermost.
     */
    private final LinkedList<Frame> frames = new LinkedList<Frame>();
    /** Depth of unowned elements inside the innermost owned one. */
    private int skipped = 0;
    private Locator locator;

    /**
     * @param factory makes the identity Transformer that sends DOM results downstream
     */
    public SAXObjectFilter(TransformerFactory factory)
    {
        this.factory = factory;
    }

    private static String key(String uri, String localName)
    {
        // A null URI and "" give the same key; the braces keep the URI apart from the name.
        return "{" + (uri == null ? "" : uri) + "}" + localName;
    }

    public void register(ObjectHandler handler)
    {
        // A later handler for the same key replaces the earlier one.
        handlers.put(key(handler.getURI(), handler.getLocalName()), handler);
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
        super.setDocumentLocator(locator);
    }

    @Override
    public void startDocument()
        throws SAXException
    {
        // Reset so the filter can parse another document, even after a parse that ended in an
        // exception.
        frames.clear();
        skipped = 0;
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes atts)
        throws SAXException
    {
        // Without namespace processing localName may be empty; the prefix is then stripped from
        // the qualified name.
        if (localName == null || localName.length() == 0) {
            localName = qName.substring(qName.indexOf(':') + 1);
        }
        ObjectHandler handler = handlers.get(key(uri, localName));
        // An owned element inside a skipped one is not owned here; it is counted in skipped and
        // only its text reaches the outer owner.
        if (handler != null && skipped == 0) {
            if (!frames.isEmpty()) {
                // Text read so far is flushed first so it stays before the child's object in
                // children.
                frames.getLast().flushText();
            }
            frames.add(new Frame(handler, atts));
        } else if (!frames.isEmpty()) {
            // Held back and dropped; endElement must see skipped above zero to match this start.
            ++skipped;
        } else {
            super.startElement(uri, localName, qName, atts);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        // The order matters: with no frames everything passes; the ends of skipped elements are
        // consumed before any frame is closed.
        if (frames.isEmpty()) {
            super.endElement(uri, localName, qName);
        } else if (skipped > 0) {
            --skipped;
        } else {
            Frame frame = frames.removeLast();
            frame.flushText();
            // The locator then points at the element's end, not its start.
            Object result = frame.handler.handle(frame.atts, frame.children, locator);
            if (!frames.isEmpty()) {
                frames.getLast().children.add(result);
            } else if (result instanceof Node) {
                emit((Node)result);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        if (frames.isEmpty()) {
            super.characters(ch, start, length);
        } else {
            // Text is appended, since a parser may split one run over several calls.
            frames.getLast().text.append(ch, start, length);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException
    {
        // Ignorable whitespace inside an owned element is dropped, not added to its text.
        if (frames.isEmpty()) {
            super.ignorableWhitespace(ch, start, length);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
        throws SAXException
    {
        // Prefix mappings inside held-back content are not sent on.
        if (frames.isEmpty()) {
            super.startPrefixMapping(prefix, uri);
        }
    }

    @Override
    public void endPrefixMapping(String prefix)
        throws SAXException
    {
        if (frames.isEmpty()) {
            super.endPrefixMapping(prefix);
        }
    }

    @Override
    public void processingInstruction(String target, String data)
        throws SAXException
    {
        if (frames.isEmpty()) {
            super.processingInstruction(target, data);
        }
    }

    /**
     * Sends a DOM node downstream through an identity transform, leaving out the document
     * start and end (and locator) it adds.
     */
    private void emit(Node node)
        throws SAXException
    {
        // The downstream handler is already inside a document, so the transform's own document
        // start and end, and its locator, must not reach it.
        XMLFilterImpl body = new XMLFilterImpl() {
            @Override
            public void setDocumentLocator(Locator locator) { }

            @Override
            public void startDocument() { }

            @Override
            public void endDocument() { }
        };
        // The handler is looked up at each top-level element end.
        body.setContentHandler(getContentHandler());
        try {
            factory.newTransformer().transform(new DOMSource(node),
                                               new SAXResult(body));
        } catch (TransformerException e) {
            // Wrapping stops the parse with the transform's failure as the cause.
            throw new SAXException(e);
        }
    }
}
