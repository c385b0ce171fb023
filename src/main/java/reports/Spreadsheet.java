/*
 * Produces a delimited text table of test results by building an XSLT stylesheet as SAX events,
 * not as a file. parse emits the stylesheet: one header row of column legends, then one row per
 * subject/tova element, each cell an xsl:value-of over that column's XPath. runReport compiles
 * that stylesheet into a Transformer and applies it to the XML that the shared AnalysisXMLReader
 * produces from the tests. The suffixes and paths tables must hold the same number of entries for
 * each Kind, or header cells and data cells drift out of line.
 */
package reports;

import data.TestInfo;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

import xml.Element;
import xml.EndElement;
import xml.SimpleSAXReader;
import xml.SimpleXMLReader;

/**
 * A report for producing spreadsheets.
 */
public class Spreadsheet implements SimpleSAXReader, Report {
    /**
     * Sets how many cells a column spans: SINGLE one, BLOCK seven (Q1 to Q4, H1, H2, T),
     * MEDICATION nine (three medications, each with name, dosage and interval).
     */
    public static enum Kind {
        SINGLE, MEDICATION, BLOCK
    }

    /**
     * Each path is an XPath relative to a tova element, or to a group element for BLOCK columns;
     * MEDICATION paths get an index predicate appended.
     */
    public static enum Column {
        SUBNUM("Subject ID", "../@subjectid"),
        SESNUM("Session", "@session"),
        NAME("Name", "../@name"),
        DOB("Birth date", "../@birth-date"),
        AGE("Age (decimal)", "@age"),
        AGEYR("Age (years)", "floor(@age)"),
        /**
         * For age 7.5, floor(7.5 * 12) = 90, and 90 mod 12 gives 6 months.
         */
        AGEMO("Age (months)", "floor(@age * 12) mod 12"),
        /**
         * The fractional month times 365/12 gives days; for age 7.55, 90.6 mod 1 is 0.6, times 365
         * div 12 is 18.25, which floors to 18.
         */
        AGEDAY("Age (days)", "floor((@age * 12) mod 1 * 365 div 12)"),
        GENDER("Gender", "substring(../@gender, 1, 1)"),
        TDATE("Test date", "@test-date"),
        TTIME("Test time", "@test-time"),
        MED("Medications", "medication", Kind.MEDICATION),
        /**
         * Wraps the whitespace-normalised comment in double quotes, so a comma inside it stays
         * within one field.
         */
        CMTS("Comments", "concat('\"', normalize-space(@comments), '\"')"),
        TTYPE("Test type", "substring(@type, 1, 1)"),
        TFORM("Test format", "@format"),
        ISI("Inter-stimulus interval time", "@isi"),
        STIMON("Stimulus-on time", "@on-time"),
        STIMOFF("Stimulus-off time", "@off-time"),
        ANTTIME("Anticipatory time", "@anticipatory-time"),
        VERSION("Test version", "@version"),
        SERIAL("Test serial", "@serial"),
        CVERSN("Converter version", "/sessions/@version"),
        VAR("Variability", stat("RT Variability"), Kind.BLOCK),
        RTM("Response time", stat("Response Time"), Kind.BLOCK),
        DPR("D'", stat("D Prime"), Kind.BLOCK),
        COc("Commissions (#)", stat("Commission Errors"), Kind.BLOCK),
        COp("Commissions (%)", stat("Impulsivity"), Kind.BLOCK),
        COT("Commission response time", stat("Commission Response Time"), Kind.BLOCK),
        OMc("Omissions (#)", stat("Omission Errors"), Kind.BLOCK),
        OMp("Omissions (%)", stat("Inattention"), Kind.BLOCK),
        CRc("Correct responses (#)", stat("Correct Responses"), Kind.BLOCK),
        CNc("Correct nonresponses (#)", stat("Correct Nonresponses"), Kind.BLOCK),
        ATc("Anticipatory targets (#)", stat("Anticipatory Targets"), Kind.BLOCK),
        /**
         * A percentage over the target ISIs below the current group; for example, 3 anticipatory
         * targets out of 60 targets gives 5.
         */
        ATp("Anticipatory targets (%)", stat("Anticipatory Targets") +
                                        " * 100 div count(.//isi[@target='true'])", Kind.BLOCK),
        ANc("Anticipatory nontargets (#)", stat("Anticipatory Nontargets"), Kind.BLOCK),
        ANp("Anticipatory nontargets (%)", stat("Anticipatory Nontargets") +
                                           " * 100 div count(.//isi[@target='false'])", Kind.BLOCK),
        TAc("Anticipatories (#)", stat("Anticipatory Targets") + " + " + stat("Anticipatory Nontargets"), Kind.BLOCK),
        TAp("Anticipatories (%)", stat("Anticipatory Responses"), Kind.BLOCK),
        MUL("Multiples", stat("Multiple Responses"), Kind.BLOCK),
        INT("User interrupts", stat("User interrupts"), Kind.BLOCK),
        HDW("Hardware errors", stat("Hardware errors"), Kind.BLOCK),
        VSD("Variability standard deviations", zscore("RT Variability"), Kind.BLOCK),
        /**
         * Converts the z-score onto a mean-100, SD-15 scale, so -1 gives 85.
         */
        VSS("Variability standard score", zscore("RT Variability") + " * 15 + 100", Kind.BLOCK),
        RSD("Response time standard deviations", zscore("Response Time"), Kind.BLOCK),
        RSS("Response time standard score", zscore("Response Time") + " * 15 + 100", Kind.BLOCK),
        DSD("D' standard deviations", zscore("D Prime"), Kind.BLOCK),
        DSS("D' standard score", zscore("D Prime") + " * 15 + 100", Kind.BLOCK),
        CSD("Commissions standard deviations", zscore("Commission Errors"), Kind.BLOCK),
        CSS("Commissions standard score", zscore("Commission Errors") + " * 15 + 100", Kind.BLOCK),
        OSD("Omissions standard deviations", zscore("Omission Errors"), Kind.BLOCK),
        OSS("Omissions standard score", zscore("Omission Errors") + " * 15 + 100", Kind.BLOCK),
        PCc("Post-commissions (#)", stat("Post-commission Responses"), Kind.BLOCK),
        PCR("Post-commission response time", stat("Post-commission Response Time"), Kind.BLOCK),
        PCV("Post-commission variability", stat("Post-commission Variability"), Kind.BLOCK),
        BET("Beta", stat("Beta"), Kind.BLOCK);

        private static String stat(String kind) {
            return "statistics[@name='" + kind + "']/@value";
        }

        private static String zscore(String kind) {
            return "zscore[@name='" + kind + "']/@value";
        }

        Column(String description, String path) {
            this(description, path, Kind.SINGLE);
        }

        Column(String description, String path, Kind kind) {
            this.description = description;
            this.path = path;
            this.kind = kind;
        }

        /**
         * Header legend from the constant name: COc becomes CO# and COp becomes CO%; a BLOCK
         * suffix then follows, as in CO%Q1.
         */
        public String getLegend() { return name().replace('c', '#').replace('p', '%'); }

        public String toString() { return description; }

        private final String description;
        private final String path;
        public final Kind kind;
    }

    private static final String xsltUri = "http://www.w3.org/1999/XSL/Transform";

    private final AnalysisXMLReader analysis = new AnalysisXMLReader();
    private final char[] separator;
    private final Column[] columns;
    /**
     * Header suffixes per Kind, index-aligned with the paths table below.
     */
    private static final EnumMap<Kind, String[]> suffixes = new EnumMap<Kind, String[]>(Kind.class);

    static {
        {
            String[] s = { "" };
            suffixes.put(Kind.SINGLE, s);
        }

        {
            String[] s = { "Q1", "Q2", "Q3", "Q4", "H1", "H2", "T" };
            suffixes.put(Kind.BLOCK, s);
        }

        {
            String[] s = new String[9];
            for(int i = 1; i <= 3; i++) {
                s[3 * (i - 1) + 0] = i + "N";
                s[3 * (i - 1) + 1] = i + "D";
                s[3 * (i - 1) + 2] = i + "I";
            }
            suffixes.put(Kind.MEDICATION, s);
        }
    }

    /**
     * Per-Kind XPath pieces: BLOCK entries select the named group to evaluate in, and MEDICATION
     * entries pick the i-th medication's text, dosage or interval.
     */
    private static final EnumMap<Kind, String[]> paths = new EnumMap<Kind, String[]>(Kind.class);

    static {
        {
            String[] s = { "" };
            paths.put(Kind.SINGLE, s);
        }

        {
            String[] p = { "Q1", "Q2", "Q3", "Q4", "H1", "H2", "T" };
            String[] s = new String[p.length];
            for(int i = 0; i < p.length; i++) s[i] = ".//group[@name='" + p[i] + "']";
            paths.put(Kind.BLOCK, s);
        }

        {
            String[] s = new String[9];
            for(int i = 1; i <= 3; i++) {
                s[3 * (i - 1) + 0] = "[" + i + "]/text()";
                s[3 * (i - 1) + 1] = "[" + i + "]/@dosage";
                s[3 * (i - 1) + 2] = "[" + i + "]/@interval";
            }
            paths.put(Kind.MEDICATION, s);
        }
    }

    public Spreadsheet() { this(',', Column.values()); }

    public Spreadsheet(char separator, Column... columns) {
        // Held as a one-char array because the character calls below take char arrays.
        this.separator = new char[] { separator };
        this.columns = columns;
    }

    private void value(ContentHandler handler, String path) throws SAXException {
        new Element(xsltUri, "xsl", "value-of").attr("select", path).start(handler).end();
    }

    public void parse(ContentHandler handler) throws SAXException {
        handler.startDocument();

        EndElement stylesheet = new Element(xsltUri, "xsl", "stylesheet").attr("version", "1.0").start(handler);
        new Element(xsltUri, "xsl", "output").attr("method", "text").start(handler).end();

        EndElement template = new Element(xsltUri, "xsl", "template").attr("match", "/sessions").start(handler);
        char[] newline = { '\n' };
        boolean first = true;

        // The separator goes before every cell except the first, so no row starts or ends with
        // one.
        for(Column c : columns) {
            char[] name = c.getLegend().toCharArray();
            for(String suffix : suffixes.get(c.kind)) {
                if (!first) template.characters(separator);
                first = false;
                template.characters(name).characters(suffix.toCharArray());
            }
        }

        template.characters(newline);

        EndElement foreach = new Element(xsltUri, "xsl", "for-each").attr("select", "subject/tova").start(handler);

        first = true;

        // The same first-cell rule is repeated for data cells, keeping them aligned with the
        // header.
        for(Column c : columns) {
            for(String path : paths.get(c.kind)) {
                if (!first) foreach.characters(separator);

                first = false;

                switch (c.kind) {
                    case SINGLE:
                        value(handler, c.path);
                        break;
                    case MEDICATION:
                        value(handler, c.path + path);
                        break;
                    case BLOCK:
                        // Nesting value-of in a for-each evaluates the stat relative to that
                        // group; a missing group leaves an empty cell, while the separator is
                        // still written.
                        EndElement current = new Element(xsltUri, "xsl", "for-each").
                                attr("select", path).start(handler);
                        value(handler, c.path);
                        current.end();
                        break;
                }
            }
        }

        // The row newline goes inside xsl:text because XSLT strips text nodes that are only
        // whitespace; the header newline survives, as it sits next to non-whitespace text.
        new Element(xsltUri, "xsl", "text").start(handler).characters(newline).end();
        foreach.end();
        template.end();
        stylesheet.end();

        handler.endDocument();
    }

    /**
     * The stylesheet is rebuilt and compiled on every call, then the analysis reader is given the
     * tests before its source is taken.
     */
    public void runReport(Collection<TestInfo> tests, Map<TestInfo, String> fileNames, OutputStream output) throws Exception {
        // Uses this object's own separator and columns.
        Spreadsheet spreadsheet = this;
        SAXSource ss = SimpleXMLReader.getSource(spreadsheet);
        Transformer trans = TransformerFactory.newInstance().newTransformer(ss);

        analysis.setTests(tests);
        SAXSource source = SimpleXMLReader.getSource(analysis);
        trans.transform(source, new StreamResult(output));
    }

    /**
     * Passed to the analysis reader, which builds the input XML.
     */
    public void setAnticipatoryTime(int time) { analysis.setAnticipatoryTime(time); }

    /**
     * This report takes no flags, so any flag is ignored.
     */
    public void setFlag(String flag) { }

    /**
     * An identity transform, which prints the generated stylesheet itself rather than a report.
     */
    public static void main(String[] args) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        SAXSource source = SimpleXMLReader.getSource(new Spreadsheet());
        transformer.transform(source, new StreamResult(System.out));
    }
}
