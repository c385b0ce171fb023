package xml.chart;

import java.awt.Color;
import java.awt.Paint;
import java.util.List;

import org.jfree.chart.plot.ValueMarker;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import xml.ObjectHandler;

/**
 * The datasets of a chart, one handler per element name; attributes are in the chart's
 * namespace and numbers are the element's text, separated by white space:
 * <ul>
 * <li>histogram (name, bins, optional min and max, optional color as #rrggbb): the values.
 *   Gives a HistogramDataset, or a ColoredDataset holding one when a color is given.
 * <li>series (name): x,y pairs. Gives an XYSeriesCollection of one series.
 * <li>category (row, columns: column keys separated by white space): one value per column.
 *   Gives a CategoryDataset of one row.
 * <li>marker (value, optional label, color and labelBelow="true"): gives a ValueMarker with
 *   its label at the right, above the line or below it; no text.
 * </ul>
 */
public class XMLDataset
    implements ObjectHandler
{
    /**
     * Filters registers one handler per name here.
     */
    public static final String[] NAMES = { "histogram", "series", "category", "marker" };

    /** A dataset drawn in a chosen color. */
    public static final class ColoredDataset
    {
        public final XYDataset data;
        public final Paint color;

        public ColoredDataset(XYDataset data, Paint color)
        {
            this.data = data;
            this.color = color;
        }
    }

    private final String name;

    /**
     * @param name one of NAMES
     */
    public XMLDataset(String name)
    {
        this.name = name;
    }

    public String getURI()
    {
        // Every dataset element and its attributes are in the chart namespace.
        return XMLChart.TOVA_URI;
    }

    public String getLocalName()
    {
        return name;
    }

    public Object handle(Attributes atts, List<?> children, Locator loc)
        throws SAXException
    {
        // Children are joined with spaces, so numbers split around other content still tokenize;
        // non-String children add their toString.
        StringBuilder text = new StringBuilder();
        for (Object child : children) {
            text.append(child).append(' ');
        }
        String[] tokens = text.toString().trim().split("\\s+");
        // Splitting empty text gives one empty token; it must mean no numbers, or parsing would
        // fail.
        if (tokens.length == 1 && tokens[0].length() == 0) {
            tokens = new String[0];
        }
        String key = atts.getValue(XMLChart.TOVA_URI, "name");
        if (key == null) {
            // A missing name gives the series key "".
            key = "";
        }
        // Parsed for every kind, so an illegal color fails even a series or category, which never
        // use it.
        Color color = getColor(atts, loc);

        if (name.equals("histogram")) {
            HistogramDataset data = new HistogramDataset();
            Double bins = XMLChart.getDoubleValue(atts, XMLChart.TOVA_URI, "bins", loc);
            Double min = XMLChart.getDoubleValue(atts, XMLChart.TOVA_URI, "min", loc);
            Double max = XMLChart.getDoubleValue(atts, XMLChart.TOVA_URI, "max", loc);
            double[] values = numbers(tokens, loc);
            // Bins default to 10; a fraction is truncated, e.g. 7.9 gives 7.
            int n = bins == null ? 10 : bins.intValue();
            // The range is used only when both min and max are given; one alone is ignored.
            if (min != null && max != null) {
                data.addSeries(key, values, n, min, max);
            } else {
                data.addSeries(key, values, n);
            }
            return color == null ? data : new ColoredDataset(data, color);
        } else if (name.equals("series")) {
            XYSeries series = new XYSeries(key);
            for (String pair : tokens) {
                // "1,2" gives one point; "1" or "1,2,3" fail, and so does "1," since split drops
                // the trailing empty token.
                double[] xy = numbers(pair.split(","), loc);
                if (xy.length != 2) {
                    throw new SAXParseException("expected x,y: " + pair, loc);
                }
                series.add(xy[0], xy[1]);
            }
            return new XYSeriesCollection(series);
        } else if (name.equals("category")) {
            String row = atts.getValue(XMLChart.TOVA_URI, "row");
            String columns = atts.getValue(XMLChart.TOVA_URI, "columns");
            // E.g. columns="a b c" gives three keys, so the text needs exactly three numbers.
            String[] keys = columns == null ? new String[0] : columns.trim().split("\\s+");
            double[] values = numbers(tokens, loc);
            if (row == null || keys.length != values.length) {
                throw new SAXParseException("expected a row and one value per column", loc);
            }
            DefaultCategoryDataset data = new DefaultCategoryDataset();
            for (int i = 0; i < keys.length; ++i) {
                // A repeated column key replaces the earlier value in DefaultCategoryDataset.
                data.addValue(values[i], row, keys[i]);
            }
            return data;
        } else {
            // The marker's text is ignored; only the value attribute counts.
            Double value = XMLChart.getDoubleValue(atts, XMLChart.TOVA_URI, "value", loc);
            if (value == null) {
                throw new SAXParseException("marker without value", loc);
            }
            ValueMarker marker = new ValueMarker(value);
            marker.setLabel(atts.getValue(XMLChart.TOVA_URI, "label"));
            // Only the exact string "true" puts the label below the line.
            if ("true".equals(atts.getValue(XMLChart.TOVA_URI, "labelBelow"))) {
                marker.setLabelAnchor(RectangleAnchor.BOTTOM_RIGHT);
                marker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
            } else {
                marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                marker.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
            }
            marker.setPaint(color == null ? Color.GRAY : color);
            // The label takes the line's paint, gray unless a color is given.
            marker.setLabelPaint(marker.getPaint());
            // Alpha 0 makes the label background transparent.
            marker.setLabelBackgroundColor(new Color(255, 255, 255, 0));
            // room at the right, since the label may come out wider in the PDF than measured
            marker.setLabelOffset(new RectangleInsets(3, 3, 3, 15));
            return marker;
        }
    }

    private static double[] numbers(String[] tokens, Locator loc)
        throws SAXException
    {
        double[] values = new double[tokens.length];
        try {
            for (int i = 0; i < tokens.length; ++i) {
                // Double.parseDouble also accepts forms such as "NaN" and "Infinity".
                values[i] = Double.parseDouble(tokens[i]);
            }
        } catch (NumberFormatException e) {
            // The exception message names the bad token.
            throw new SAXParseException("numbers expected: " + e.getMessage(), loc);
        }
        return values;
    }

    private static Color getColor(Attributes atts, Locator loc)
        throws SAXException
    {
        String color = atts.getValue(XMLChart.TOVA_URI, "color");
        if (color == null) {
            return null;
        }
        try {
            // Color.decode also takes 0x-prefixed hex and plain decimal, not just #rrggbb.
            return Color.decode(color);
        } catch (NumberFormatException e) {
            throw new SAXParseException("illegal color: " + color, loc);
        }
    }
}
