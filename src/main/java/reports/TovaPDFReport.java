/*
 * Renders tests as PDF, RTF or plain text through XSLT and FOP. The constructor compiles a
 * classpath stylesheet (report.xsl or compare.xsl) into reusable Templates. Each generate call
 * feeds AnalysisXMLReader output through a new Transformer, whose SAX output passes through
 * chartFilter into the FOP handler that writes the chosen format. The anticipatory time and the
 * selected pages are read at generate time, so their setters must be called before then.
 */
package reports;

import data.Prefs;
import data.SessionSettings;
import data.TestInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;

import xml.Filters;
import xml.SAXObjectFilter;
import xml.SimpleXMLReader;

public class TovaPDFReport implements Report {
    public static final String TEST_REPORT = "report.xsl";
    public static final String COMPARE_REPORT = "compare.xsl";

    protected static final TransformerFactory xsltFactory = TransformerFactory.newInstance();
    protected static final FopFactory fopFactory = FopFactory.newInstance();
    protected int anticipatoryTime = SessionSettings.DEFAULT_ANTICIPATORY_TIME;
    protected EnumSet<Prefs.Page> pages;

    private FOUserAgent getAgent(Collection<TestInfo> tests) {
        FOUserAgent agent = fopFactory.newFOUserAgent();
        agent.setCreator("TOVA 8.0");
        // A title is set only when exactly one test is rendered.
        if (tests.size() == 1) agent.setTitle("TOVA for " + tests.iterator().next().getSubject().getName());
        return agent;
    }

    protected final SAXObjectFilter chartFilter;

    private void generate(Collection<TestInfo> tests, Fop fop) throws FOPException, TransformerException {
        SAXSource input = SimpleXMLReader.getSource(new AnalysisXMLReader(tests, anticipatoryTime));
        // The filter is shared, so each run rebinds it to the current Fop handler before
        // transforming.
        chartFilter.setContentHandler(fop.getDefaultHandler());
        Transformer transformer = xslt.newTransformer();

        // pages stays unset unless setPages was called
        if (pages != null) {
            // Each chosen page becomes a stylesheet parameter named "show" plus the lowercased
            // page name, set to true.
            for(Prefs.Page page : pages) transformer.setParameter("show" + page.name().toLowerCase(), Boolean.TRUE);
        }

        transformer.transform(input, new SAXResult(chartFilter));
    }

    protected final Templates xslt;

    public TovaPDFReport() throws TransformerConfigurationException { this(TEST_REPORT); }

    public TovaPDFReport(String report) throws TransformerConfigurationException {
        // Includes and imports inside the stylesheet are resolved as system classpath resources;
        // the resolver is set on the shared static factory, so each construction replaces it for
        // every instance.
        xsltFactory.setURIResolver(new URIResolver() {
            public Source resolve(String href, String base) {
                String path = ClassLoader.getSystemResource(href).toString();
                return new StreamSource(path);
            }
        });

        String path = ClassLoader.getSystemResource(report).toString();
        StreamSource source = new StreamSource(path);
        xslt = xsltFactory.newTemplates(source);
        chartFilter = new Filters(xsltFactory);
    }

    public void generatePDF(Collection<TestInfo> tests, OutputStream out) throws FOPException, TransformerException {
        generate(tests, "application/pdf", out);
    }

    public void generateRTF(Collection<TestInfo> tests, OutputStream out) throws FOPException, TransformerException {
        generate(tests, "application/rtf", out);
    }

    public void generateTXT(Collection<TestInfo> tests, OutputStream out) throws FOPException, TransformerException {
        generate(tests, "text/plain", out);
    }

    public void generate(Collection<TestInfo> tests, String format, OutputStream out) throws FOPException, TransformerException {
        // The MIME type picks FOP's renderer, and the user agent carries the creator and title
        // metadata.
        generate(tests, fopFactory.newFop(format, getAgent(tests), out));
    }

    /**
     * Always produces PDF; the file-name map is not used.
     */
    public void runReport(Collection<TestInfo> tests, Map<TestInfo, String> names, OutputStream output) throws IOException, FOPException, TransformerException {
        generatePDF(tests, output);
    }

    public void setAnticipatoryTime(int time) { anticipatoryTime = time; }

    public void setPages(EnumSet<Prefs.Page> pages) { this.pages = pages; }

    public void setFlag(String flag) { }
}
