/*
 * Checks Filters, a SAX filter that turns elements of the TOVA chart namespace into SVG and passes
 * other content through. filter wraps a body in an fo:block that declares both namespaces and
 * parses it with a namespace-aware reader set as the filter's parent. An identity transformer then
 * copies the filtered result into a DOM. The tests cover three chart types, two charts built on
 * one XMLChart, and a category row with too few values.
 */
package xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import org.apache.batik.dom.GenericDOMImplementation;
import org.jfree.data.statistics.HistogramDataset;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

import xml.chart.XMLChart;

public class FiltersTest {
    /**
     * HEAD opens the root and holds one plain inline, so every filtered document has content that
     * must come through unchanged; filter adds the closing tag.
     */
    private static final String HEAD =
        "<fo:block xmlns:fo='http://www.w3.org/1999/XSL/Format' xmlns:c='"
        + XMLChart.TOVA_URI + "'><fo:inline>kept</fo:inline>";

    /** runs the document through Filters into a DOM */
    private static Document filter(String body) throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Namespace awareness lets chart elements be matched by namespace URI rather than by
        // prefix.
        spf.setNamespaceAware(true);
        Filters filters = new Filters(factory);
        // The filter reads its input through this parent; without it the SAXSource would have no
        // parser.
        filters.setParent(spf.newSAXParser().getXMLReader());
        DOMResult result = new DOMResult();
        // A transformer with no stylesheet copies the filtered events unchanged into the
        // DOMResult.
        factory.newTransformer().transform(new SAXSource(filters,
            new InputSource(new StringReader(HEAD + body + "</fo:block>"))), result);
        return (Document)result.getNode();
    }

    @Test
    public void chartsBecomeSVG() throws Exception {
        // One chart sits inside fo:instream-foreign-object and two sit directly in the block, so
        // both placements are covered.
        Document doc = filter(
            "<fo:instream-foreign-object><c:chart c:type='histogram' c:width='4in' c:height='3in'>"
            + "<c:histogram c:name='RT' c:bins='5' c:color='#3060c0'>300 320\n 350 410 500</c:histogram>"
            + "</c:chart></fo:instream-foreign-object>"
            + "<c:chart c:type='line' c:lowerRange='40' c:upperRange='160'>"
            + " <c:category c:row='Score' c:columns='Q1 Q2 Q3 Q4'>90 101.5 170 85</c:category>"
            + " <c:category c:row='validity' c:columns='Q1 Q2 Q3 Q4'>1 1 0 1</c:category>"
            + " <c:marker c:value='85' c:label='low'/></c:chart>"
            + "<c:chart c:type='extinction'><c:series c:name='Errors'>0,0 10,1 324,2 648,2</c:series></c:chart>");
        // Three charts in give three svg elements out, and no element of the chart namespace is
        // left.
        assertEquals(3, doc.getElementsByTagNameNS(XMLChart.SVG_URI, "svg").getLength());
        assertEquals(0, doc.getElementsByTagNameNS(XMLChart.TOVA_URI, "*").getLength());
        assertEquals("kept", doc.getElementsByTagNameNS("http://www.w3.org/1999/XSL/Format", "inline")
            .item(0).getTextContent());
    }

    private static HistogramDataset histogram(String name) {
        HistogramDataset h = new HistogramDataset();
        // Each dataset holds three values over five bins; only the series name differs.
        h.addSeries(name, new double[] { 300, 350, 410 }, 5);
        return h;
    }

    /** a chart built after another on the same XMLChart counts only its own datasets */
    @Test
    public void singleHistogramAfterAnotherChartHasNoLegend() throws Exception {
        XMLChart chart = new XMLChart(GenericDOMImplementation.getDOMImplementation());
        // The first call gets two datasets and the second only one, whose name must not appear in
        // the SVG.
        chart.handle(new AttributesImpl(), List.of(histogram("A"), histogram("B")), null);
        Element svg = (Element)chart.handle(new AttributesImpl(), List.of(histogram("RT")), null);
        assertFalse(svg.getTextContent().contains("RT"));
    }

    @Test(expected = TransformerException.class)
    public void categoryNeedsAValuePerColumn() throws Exception {
        // Two columns but only one value; the error raised while filtering reaches the caller as
        // TransformerException.
        filter("<c:chart c:type='line'><c:category c:row='Score' c:columns='Q1 Q2'>90</c:category></c:chart>");
    }
}
