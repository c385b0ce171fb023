/*
 * Lets a Date-based formatted field edit a model that holds a Calendar. Reads unwrap the Calendar
 * with getTime, and writes wrap the Date in a new Calendar in the default zone and locale. Null
 * passes through unchanged both ways.
 */
package ui;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import java.util.Calendar;
import java.util.Date;

/**
 * Converts a Calendar-valued model to the Date a java.text.DateFormat formats, and back.
 */
public class CalendarConverter extends AbstractConverter {
	public CalendarConverter(ValueModel calendar) {
		super(calendar);
	}

	public Object convertFromSubject(Object value) {
		return value == null ? null : ((Calendar) value).getTime();
	}

	public void setValue(Object value) {
		Calendar calendar = null;
		if (value != null) {
			calendar = Calendar.getInstance();
			calendar.setTime((Date) value);
		}
		subject.setValue(calendar);
	}
}
