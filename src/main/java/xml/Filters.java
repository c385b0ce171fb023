package xml;

import java.util.List;

import javax.xml.transform.TransformerFactory;

import org.apache.batik.dom.GenericDOMImplementation;
import org.w3c.dom.DOMImplementation;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import xml.chart.XMLChart;
import xml.chart.XMLDataset;

/**
 * The filter between a report stylesheet and FOP: chart elements with their dataset children
 * become SVG inside the formatting objects.
 */
public class Filters
    extends SAXObjectFilter
{
    public Filters(TransformerFactory factory)
    {
        // The superclass keeps the factory for turning top-level chart results into SAX events.
        super(factory);
        // One DOM implementation serves the SVG documents of all charts.
        final DOMImplementation domimpl =
            GenericDOMImplementation.getDOMImplementation();
        // Every chart gets a fresh XMLChart
        register(new ObjectHandler() {
            // This instance only supplies the namespace URI and local name the handler is
            // registered under.
            final XMLChart chart = new XMLChart(domimpl);

            public String getURI()
            {
                return chart.getURI();
            }

            public String getLocalName()
            {
                return chart.getLocalName();
            }

            public Object handle(Attributes atts, List<?> children, Locator loc)
                throws SAXException
            {
                return new XMLChart(domimpl).handle(atts, children, loc);
            }
        });
        // One handler per dataset element name, all in the chart namespace.
        for (String name : XMLDataset.NAMES) {
            register(new XMLDataset(name));
        }
    }
}
