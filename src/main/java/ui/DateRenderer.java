package ui;

import java.text.DateFormat;
import java.util.Calendar;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a Calendar or Date cell in a date format.
 */
public class DateRenderer extends DefaultTableCellRenderer {
	private final DateFormat format;

	public DateRenderer(DateFormat format) {
		this.format = format;
	}

	@Override
	protected void setValue(Object value) {
		// DateFormat formats a Date or a Number, not a Calendar, so a Calendar is turned into its
		// Date first.
		if (value instanceof Calendar)
			value = ((Calendar)value).getTime();
		setText(value == null ? "" : format.format(value));
	}
}
