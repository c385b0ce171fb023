/*
 * Lets a formatted text field hold null: blank text parses to null, and null shows as empty text.
 * Any other value goes through the given Format.
 */
package util;

import java.text.Format;
import java.text.ParseException;

import javax.swing.JFormattedTextField;

/**
 * Formats values with a Format; empty text stands for null.
 */
public class EmptyFormatter extends JFormattedTextField.AbstractFormatter {
	private final Format format;

	public EmptyFormatter(Format format) {
		this.format = format;
	}

	@Override
	public Object stringToValue(String text) throws ParseException {
		if (text == null || text.trim().length() == 0)
			return null;
		// parseObject throws ParseException only when no leading part of the text parses; any text
		// after a parsed prefix is ignored.
		return format.parseObject(text);
	}

	@Override
	public String valueToString(Object value) {
		return value == null ? "" : format.format(value);
	}
}
