/*
 * A java.text.Format for Calendar objects backed by an ordered list of DateFormats. Formatting
 * always uses the first entry, while parsing tries each entry in order and returns the first
 * success as a Calendar. The static factories build date-only or date-with-short-time formats for
 * the given styles, defaulting to LONG, MEDIUM and SHORT. The constructor fixes the window that
 * two-digit years fall into.
 */
package util;

import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/*
    Formats and parses Calendars with a list of DateFormats.
  Parsing tries each format in turn; 2-digit years are placed
  in the century that starts minimumYears + 100 years ago.
*/

public class SmartCalendarFormat extends Format {
    /**
     * Longest style first, so it is the one used for formatting and the first one tried when
     * parsing.
     */
    private static final int defaultStyles[] = {
        DateFormat.LONG,
        DateFormat.MEDIUM,
        DateFormat.SHORT,
    };

    private final DateFormat[] fmts;

    /**
     * The window starts minimumYears + 100 years before now: with minimumYears 10 and current year
     * Y, two-digit years map into Y-110 through Y-11.
     */
    private SmartCalendarFormat(int minimumYears, Locale locale, DateFormat[] fmts) {
        Calendar calendar = Calendar.getInstance(locale);
        calendar.add(Calendar.YEAR, -minimumYears - 100);
        Date centuryStart = calendar.getTime();
        this.fmts = fmts;
        for (DateFormat fmt : fmts) {
            // Only SimpleDateFormat instances get the window; others keep their own two-digit year
            // rule.
            if (fmt instanceof SimpleDateFormat) {
                ((SimpleDateFormat)fmt).set2DigitYearStart(centuryStart);
            }
        }
    }

    public static SmartCalendarFormat getDateInstance(int minimumYears, int ... styles) {
        return getDateInstance(minimumYears, Locale.getDefault(), styles);
    }

    public static SmartCalendarFormat getDateInstance(int minimumYears, Locale locale, int ... styles) {
        // An empty varargs call falls back to the default styles.
        if (styles.length == 0) {
            styles = defaultStyles;
        }
        DateFormat[] fmts = new DateFormat[styles.length];
        for (int i = 0; i < styles.length; ++i) {
            fmts[i] = DateFormat.getDateInstance(styles[i], locale);
        }
        return new SmartCalendarFormat(minimumYears, locale, fmts);
    }

    public static SmartCalendarFormat getDateTimeInstance(int minimumYears, int ... styles) {
        return getDateTimeInstance(minimumYears, Locale.getDefault(), styles);
    }

    public static SmartCalendarFormat getDateTimeInstance(int minimumYears, Locale locale, int ... styles) {
        if (styles.length == 0) {
            styles = defaultStyles;
        }
        DateFormat[] fmts = new DateFormat[styles.length];
        for (int i = 0; i < styles.length; ++i) {
            // The time part is always SHORT, whatever date style is asked for.
            fmts[i] = DateFormat.getDateTimeInstance(styles[i], DateFormat.SHORT, locale);
        }
        return new SmartCalendarFormat(minimumYears, locale, fmts);
    }

    public static Locale[] getAvailableLocales() {
        return DateFormat.getAvailableLocales();
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        if (obj instanceof Calendar) {
            return format((Calendar)obj, toAppendTo, pos);
        } else {
            throw new IllegalArgumentException("object not a Calendar: " + obj);
        }
    }

    public StringBuffer format(Calendar calendar, StringBuffer toAppendTo, FieldPosition pos) {
        // Only the instant is used, so the result follows the first format's time zone, not the
        // Calendar's.
        return fmts[0].format(calendar.getTime(), toAppendTo, pos);
    }

    @Override
    public AttributedCharacterIterator formatToCharacterIterator(Object obj) {
        if (obj instanceof Calendar) {
            return formatToCharacterIterator((Calendar)obj);
        } else {
            throw new IllegalArgumentException("object not a Calendar: " + obj);
        }
    }

    public AttributedCharacterIterator formatToCharacterIterator(Calendar calendar) {
        return fmts[0].formatToCharacterIterator(calendar.getTime());
    }

    @Override
    public Calendar parseObject(String source, ParsePosition pos) {
        for (DateFormat fmt : fmts) {
            fmt.setLenient(false);
            Date d = fmt.parse(source, pos);
            if (d != null) {
                Calendar c = (Calendar)fmts[0].getCalendar().clone();
                c.setTime(d);
                return c;
            }
        }
        return null;
    }

    @Override
    public Calendar parseObject(String source) throws ParseException {
        ParsePosition pos = new ParsePosition(0);
        Calendar d = parseObject(source, pos);
        if (d == null) {
            throw new ParseException("can't parse " + source, pos.getErrorIndex());
        } else {
            return d;
        }
    }
}
