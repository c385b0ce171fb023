/*
 * Adapts a SimpleSAXReader to the XMLReader interface so generated events can feed a Transformer.
 * getSource wraps it in a SAXSource; the Transformer then sets its handlers and calls parse, which
 * passes the current ContentHandler to the reader. Features and properties are only stored, and
 * the DTD, entity and error handlers are kept for their getters and never used.
 */
package xml;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XMLReader whose parse() hands its ContentHandler to a SimpleSAXReader, so a document
 * generated as SAX events can be the Source of a Transformer. The input source is ignored.
 */
public class SimpleXMLReader
    implements XMLReader
{
    private static final String NAMESPACES =
        "http://xml.org/sax/features/namespaces";

    private final SimpleSAXReader reader;
    private final Map<String,Boolean> features = new HashMap<String,Boolean>();
    private final Map<String,Object> properties = new HashMap<String,Object>();
    private ContentHandler contentHandler;
    private DTDHandler dtdHandler;
    private EntityResolver entityResolver;
    private ErrorHandler errorHandler;

    public SimpleXMLReader(SimpleSAXReader reader)
    {
        this.reader = reader;
        // Namespaces start out reported as on, matching the SAX default, so a consumer that checks
        // the feature gets true.
        features.put(NAMESPACES, true);
    }

    public static SAXSource getSource(SimpleSAXReader reader)
    {
        // The empty InputSource exists only to fill the SAXSource; parse never reads it.
        return new SAXSource(new SimpleXMLReader(reader), new InputSource());
    }

    public void parse(InputSource input)
        throws IOException, SAXException
    {
        // With no ContentHandler set, the events go to a DefaultHandler, which discards them, so
        // the reader still runs to the end.
        reader.parse(contentHandler != null
                     ? contentHandler : new DefaultHandler());
    }

    public void parse(String systemId)
        throws IOException, SAXException
    {
        // The system ID makes no difference, because parse ignores its input source.
        parse(new InputSource(systemId));
    }

    /**
     * Features are remembered but change nothing: the events are whatever the reader sends.
     * Unknown features read as false.
     */
    public boolean getFeature(String name)
    {
        Boolean value = features.get(name);
        // The null check keeps unboxing from throwing a NullPointerException for a name that was
        // never set.
        return value != null && value;
    }

    public void setFeature(String name, boolean value)
    {
        features.put(name, value);
    }

    /**
     * Properties (such as a LexicalHandler) are remembered but never used.
     */
    public Object getProperty(String name)
        throws SAXNotRecognizedException
    {
        // Checking containsKey rather than the value means a property set to null returns null.
        // Only a name that was never set raises SAXNotRecognizedException.
        if (!properties.containsKey(name)) {
            throw new SAXNotRecognizedException(name);
        }
        return properties.get(name);
    }

    public void setProperty(String name, Object value)
    {
        properties.put(name, value);
    }

    public void setEntityResolver(EntityResolver resolver)
    {
        entityResolver = resolver;
    }

    public EntityResolver getEntityResolver()
    {
        return entityResolver;
    }

    public void setDTDHandler(DTDHandler handler)
    {
        dtdHandler = handler;
    }

    public DTDHandler getDTDHandler()
    {
        return dtdHandler;
    }

    public void setContentHandler(ContentHandler handler)
    {
        contentHandler = handler;
    }

    public ContentHandler getContentHandler()
    {
        return contentHandler;
    }

    public void setErrorHandler(ErrorHandler handler)
    {
        errorHandler = handler;
    }

    public ErrorHandler getErrorHandler()
    {
        return errorHandler;
    }
}
