/*
 * Turns a chart element in the TOVA namespace, whose children are already-built datasets and
 * markers, into an SVG element. handle picks a plot builder from the type attribute: histogram
 * (also when type is missing), line for a category plot, or extinction for an XY step plot. It
 * then wraps the plot in a JFreeChart, draws it through Batik's SVGGraphics2D into a new DOM
 * document sized from the width, height and scale attributes, and returns the document's root. The
 * numDatasets field is reset by handle and counted up by the builders, so a single instance must
 * not build two charts at once.
 */
package xml.chart;

import java.awt.Dimension;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.batik.svggen.SVGGraphics2D;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import xml.ObjectHandler;

public class XMLChart
    implements ObjectHandler
{
    public static final String TOVA_URI = "http://thetovacompany.com/";
    public static final String SVG_URI = "http://www.w3.org/2000/svg";

    /**
     * Pixels per unit for the two-letter length suffixes accepted by width and height, at 72 dpi:
     * "in" is 72, "cm" is 72 / 2.54 (about 28.35), "pt" is 1 and "px" is 1.
     */
    private static final Map<String,Double> units = new HashMap<String,Double>();

    /**
     * Creates a fresh SVG document for each handle call.
     */
    private final DOMImplementation domimpl;
    /**
     * Counts the datasets of the chart being built, from zero for each chart; it sets dataset and
     * renderer indexes and, after building, decides whether the chart shows a legend.
     */
    private int numDatasets = 0;

    static {
        final int dpi = 72;

        units.put("cm", dpi / 2.54);
        units.put("mm", dpi / 25.4);
        units.put("in", (double)dpi);
        units.put("pt", dpi / 72.0);
        units.put("pc", dpi * 12 / 72.0);
        units.put("px", 1.0);
    }

    public XMLChart(DOMImplementation domimpl)
    {
        this.domimpl = domimpl;
    }

    public String getURI()
    {
        return TOVA_URI;
    }

    public String getLocalName()
    {
        return "chart";
    }

    /**
     * Every child must be a HistogramDataset or a ColoredDataset, and at least one child must
     * exist; an empty list or any other child raises a SAXParseException. Each dataset gets its
     * own outline-free XYBarRenderer at index numDatasets, so later datasets draw as separate
     * series.
     */
    private Plot handleHistogram(Attributes atts, List<?> children,
                                 Locator loc)
        throws SAXException
    {
        ValueAxis domainAxis =
            new NumberAxis(atts.getValue(TOVA_URI, "domainLabel"));
        ValueAxis rangeAxis =
            new NumberAxis(atts.getValue(TOVA_URI, "rangeLabel"));

        // Created with no dataset or renderer; the loop sets both by index.
        XYPlot plot = new XYPlot(null, domainAxis, rangeAxis, null);
        Iterator<?> i = children.iterator();
        if (!i.hasNext())
            throw new SAXParseException("expected histogram dataset", loc);

TOP:
        while (i.hasNext()) {
            Object child = i.next();
            if (child instanceof HistogramDataset) {
                plot.setDataset(numDatasets, (HistogramDataset)child);
                XYBarRenderer r = new XYBarRenderer();

                r.setDrawBarOutline(false);
                plot.setRenderer(numDatasets, r);

                ++numDatasets;
                continue TOP;
            } else if (child instanceof XMLDataset.ColoredDataset) {
                XMLDataset.ColoredDataset cd = (XMLDataset.ColoredDataset)child;
                plot.setDataset(numDatasets, cd.data);
                XYBarRenderer r = new XYBarRenderer();

                r.setDrawBarOutline(false);

                r.setPaint(cd.color);

                plot.setRenderer(numDatasets, r);
                // Set on the whole plot, so once any colored dataset appears all bars are drawn at
                // 85% opacity and overlapping colors stay visible.
                plot.setForegroundAlpha(0.85f);

                ++numDatasets;
                continue TOP;
            } else
                throw new SAXParseException("expected histogram dataset", loc);
        }

        return plot;
    }

    /**
     * Only the first child is used and it must be an XYSeriesCollection; further children are
     * ignored. numDatasets is not counted up here, so an extinction chart never shows a legend.
     */
    private Plot handleExtinctionPlot(Attributes atts, List<?> children,
                                      Locator loc)
        throws SAXException
    {
        Iterator<?> i = children.iterator();
        if (i.hasNext()) {
            Object child = i.next();
            if (child != null && child instanceof XYSeriesCollection) {
                ValueAxis domainAxis =
                    new NumberAxis(atts.getValue(TOVA_URI, "domainLabel"));

                NumberAxis rangeAxis =
                    new NumberAxis(atts.getValue(TOVA_URI, "rangeLabel"));


                TickUnits quarters = new TickUnits();
                // The only standard tick unit offered is 162, so automatic tick selection has just
                // that spacing to choose from.
                quarters.add(new NumberTickUnit(162.0));
                domainAxis.setStandardTickUnits(quarters);
                // No upper margin, so the axis ends at the largest domain value.
                domainAxis.setUpperMargin(0.0);

                Double lowerRange =
                    getDoubleValue(atts, TOVA_URI, "lowerRange", loc);
                Double upperRange =
                    getDoubleValue(atts, TOVA_URI, "upperRange", loc);

                // A fixed range needs both bounds; if either is missing the axis auto-ranges and
                // is not forced to include zero.
                if (lowerRange != null && upperRange != null) {
                    rangeAxis.setRange(lowerRange, upperRange);
                } else {
                    rangeAxis.setAutoRangeIncludesZero(false);
                }

                XYItemRenderer r = new XYStepRenderer();

                return new XYPlot((XYDataset)child, domainAxis, rangeAxis, r);
            }
        }

        throw new SAXParseException("expected extinction dataset", loc);
    }

    /**
     * Children are read in order: each category dataset gets a renderer, markers become range
     * markers, and a dataset with a "validity" row is not plotted but supplies filled or hollow
     * flags for the dataset just before it. With both range bounds set, line values outside them
     * are marked with triangles.
     */
    private Plot handleCategoryPlot(Attributes atts, List<?> children,
                                    Locator loc)
        throws SAXException
    {
        CategoryAxis domainAxis =
            new CategoryAxis(atts.getValue(TOVA_URI, "domainLabel"));
        ValueAxis rangeAxis =
            new NumberAxis(atts.getValue(TOVA_URI, "rangeLabel"));

        Double lowerRange = getDoubleValue(atts, TOVA_URI, "lowerRange", loc);
        Double upperRange = getDoubleValue(atts, TOVA_URI, "upperRange", loc);

        if (lowerRange != null && upperRange != null) {
            // Unlike the extinction plot, margins are added around the given bounds here.
            rangeAxis.setRangeWithMargins(lowerRange, upperRange);
        }

        String rangeLabels = atts.getValue(TOVA_URI, "rangeLabels");
        // Only the exact string "false" hides labels, ticks and axis line; any other value leaves
        // them shown.
        if (rangeLabels != null && rangeLabels.equals("false")) {
            rangeAxis.setTickLabelsVisible(false);
            rangeAxis.setAxisLineVisible(false);
            rangeAxis.setTickMarksVisible(false);
        }

        String domainLabels = atts.getValue(TOVA_URI, "domainLabels");
        if (domainLabels != null && domainLabels.equals("false")) {
            domainAxis.setTickLabelsVisible(false);
            domainAxis.setAxisLineVisible(false);
            domainAxis.setTickMarksVisible(false);
        }

        CategoryPlot plot = new CategoryPlot();
        plot.setRangeAxis(rangeAxis);
        plot.setDomainAxis(domainAxis);

        Iterator<?> i = children.iterator();

        numDatasets = 0;
        CategoryDataset data;

TOP:
        while (i.hasNext()) {
            Object child = i.next();
            if (child instanceof CategoryDataset) {
                data = (CategoryDataset)child;
                int row = data.getRowIndex("validity");
                // A validity dataset first in the list has no renderer to attach to, so it is
                // rejected.
                if (row != -1) {
                    if (numDatasets == 0)
                        throw new SAXParseException("expected category dataset", loc);
                    // validity rows apply to the renderer of the preceding dataset
                    TovaLineRenderer r = (TovaLineRenderer)
                        plot.getRenderer(numDatasets - 1);
                    for (int col = 0; col < data.getColumnCount(); ++col) {
                        // Flags are appended, one per column: values 1, 0, 1 make columns 0 and 2
                        // filled and column 1 hollow. A second validity dataset for the same
                        // renderer extends the list rather than replacing it.
                        r.addValidity(data.getValue(row, col).intValue() != 0);
                    }

                    continue TOP;
                }

                // More than 10 categories turns the domain labels vertical so they do not overlap.
                if (data.getColumnCount() > 10) {
                    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
                }

                plot.setDataset(numDatasets, data);

                final CategoryItemRenderer r;

                String type = atts.getValue(TOVA_URI, "type");
                if (type != null && type.equals("line")) {
                    TovaLineRenderer tr = new TovaLineRenderer();
                    // Only row 0 is checked, and values equal to a bound are not marked: with
                    // range 0 to 100, 120 gets the up triangle, -5 the down triangle and 100
                    // neither.
                    if (upperRange != null && lowerRange != null) {
                        for (int col = 0; col < data.getColumnCount(); ++col) {
                            Number n = data.getValue(0, col);
                            if (n.doubleValue() > upperRange)
                                tr.setHigh(col);
                            else if (n.doubleValue() < lowerRange)
                                tr.setLow(col);
                        }
                    }
                    r = tr;
                } else {
                    BarRenderer br = new BarRenderer();
                    br.setDrawBarOutline(false);
                    r = br;
                }

                plot.setRenderer(numDatasets, r);

                ++numDatasets;
            } else if (child instanceof Marker) {
                plot.addRangeMarker((Marker)child);
            } else {
                // Any child that is neither a category dataset nor a marker is rejected.
                throw new SAXParseException("expected marker", loc);
            }
        }

        // Marker-only children still fail here.
        if (numDatasets == 0) {
            throw new SAXParseException("expected category dataset", loc);
        }

        return plot;
    }

    public Object handle(Attributes atts, List<?> children, Locator loc)
        throws SAXException
    {
        Plot plot;
        // Reset because the field is shared between calls on this instance.
        numDatasets = 0;
        String type = atts.getValue(TOVA_URI, "type");
        if (type == null || type.equals("histogram")) {
            plot = handleHistogram(atts, children, loc);
        } else if (type.equals("line")) {
            plot = handleCategoryPlot(atts, children, loc);
        } else if (type.equals("extinction")) {
            plot = handleExtinctionPlot(atts, children, loc);
        } else {
            throw new SAXParseException("unsupported chart type: " + type, loc);
        }

        String name = atts.getValue(TOVA_URI, "name");
        JFreeChart chart =
            new JFreeChart(name, JFreeChart.DEFAULT_TITLE_FONT, plot,
                           numDatasets > 1);
        // No background is painted, so the SVG has nothing behind the plot.
        chart.setBackgroundPaint(null);

        Dimension size = getSize(atts, loc);

        Document document = domimpl.createDocument(SVG_URI, "svg", null);
        SVGGraphics2D g = new SVGGraphics2D(document);
        g.setSVGCanvasSize(size);

        // The chart fills the whole canvas from the origin, so the SVG size equals the drawing
        // area.
        chart.draw(g, new Rectangle(size));
        Element root = g.getRoot();

        return root;
    }

    /**
     * Returns null for a missing attribute, so callers can treat it as optional; text that
     * Double.valueOf rejects becomes a SAXParseException naming the attribute and its value.
     */
    static Double getDoubleValue(Attributes atts, String uri, String name,
                                 Locator loc)
        throws SAXException
    {
        String value = atts.getValue(uri, name);
        if (value == null) {
            return null;
        }

        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            throw new SAXParseException("numeric value required for \"" +
                                        name + "\": got \"" + value + "\"",
                                        loc);
        }
    }

    /**
     * Lengths are converted to pixels, then scale multiplies each given side with truncation.
     * Example: width "10cm" gives round(10 × 28.35) = 283; scale 1.5 gives (int) 424.5 = 424; with
     * no height the result is 424 × 424. One missing side copies the other, and both missing gives
     * 300 × 300, which scale does not change.
     */
    static Dimension getSize(Attributes atts, Locator loc)
        throws SAXException
    {
        Integer width = getSizeAttribute(atts, "width", loc);
        Integer height = getSizeAttribute(atts, "height", loc);

        Double scale = getDoubleValue(atts, TOVA_URI, "scale", loc);
        if (scale != null) {
            if (width != null) {
                width = (int)(width * scale);
            }

            if (height != null) {
                height = (int)(height * scale);
            }
        }

        if (width != null && height != null) {
            return new Dimension(width, height);
        } else if (width != null) {
            return new Dimension(width, width);
        } else if (height != null) {
            return new Dimension(height, height);
        }

        return new Dimension(300, 300);
    }

    private static Integer getSizeAttribute(Attributes atts, String name,
                                            Locator loc)
        throws SAXException
    {
        String value = atts.getValue(TOVA_URI, name);

        if (value == null) {
            return null;
        }

        try {
            return length2px(value);
        } catch (NumberFormatException e) {
            // Bad numbers and unknown suffixes are reported with the attribute's name and raw
            // value.
            throw new SAXParseException("illegal " + name + ": " + value, loc);
        }
    }

    /**
     * The last two characters are removed only when they are a known unit; otherwise the whole
     * string is parsed as pixels. "2.5in" gives 180, "200" gives 200, and "3em" fails with a
     * NumberFormatException because "em" is kept in the number.
     */
    private static int length2px(String length) throws NumberFormatException
    {
        Double factor = 1.0;
        String unitType = length.length() >= 2
            ? length.substring(length.length() - 2) : "";
        if (units.containsKey(unitType)) {
            factor = units.get(unitType);
            length = length.substring(0, length.length() - 2);
        }

        return (int)Math.round(Double.parseDouble(length) * factor);
    }

    /**
     * Overrides per column rather than per series: valid decides whether a column's shape is
     * filled, and excessions replaces a column's shape with an up or down triangle. Columns beyond
     * the validity list, or without an excession, keep the default behaviour.
     */
    private class TovaLineRenderer
        extends LineAndShapeRenderer
    {
        private final List<Boolean> valid = new ArrayList<Boolean>();
        /**
         * Keyed by column only, so a triangle applies to every row of that column; a later setHigh
         * or setLow for the same column replaces the earlier one.
         */
        private final Map<Integer, Shape> excessions =
            new TreeMap<Integer, Shape>();

        TovaLineRenderer()
        {
        }

        public void addValidity(boolean valid)
        {
            this.valid.add(valid);
        }

        public void setHigh(int item)
        {
            excessions.put(item, up);
        }

        public void setLow(int item)
        {
            excessions.put(item, down);
        }

        @Override
        public boolean getItemShapeFilled(int series, int item)
        {
            if (item < valid.size()) {
                return valid.get(item);
            }

            return super.getItemShapeFilled(series, item);
        }

        @Override
        public Shape getItemShape(int row, int col)
        {
            Shape s = excessions.get(col);
            if (s != null) {
                return s;
            }

            return super.getItemShape(row, col);
        }
    }

    /**
     * Triangles 12 pixels wide centred on the data point; with Java2D's y axis pointing down, up
     * has its tip above the point and down has its tip below.
     */
    private static final Shape up, down;

    static {
        {
            int[] x = { 0, 6, -6 };
            int[] y = { -6, 6, 6 };
            up = new Polygon(x, y, 3);
        }

        {
            int[] x = { -6, 6, 0 };
            int[] y = { -6, -6, 6 };
            down = new Polygon(x, y, 3);
        }
    }
}
