package ui;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a numbered cell (a number or an enum constant) as the name at that position.
 */
public class EnumRenderer extends DefaultTableCellRenderer {
	private final String[] names;

	public EnumRenderer(String... names) {
		this.names = names;
	}

	@Override
	protected void setValue(Object value) {
		// Other types get -1 and show their toString, as do numbers out of range.
		int i = value instanceof Enum ? ((Enum<?>)value).ordinal()
			: value instanceof Number ? ((Number)value).intValue() : -1;
		setText(i >= 0 && i < names.length ? names[i] : value == null ? "" : value.toString());
	}
}
