package ui;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a Boolean cell as one of two words.
 */
public class BooleanRenderer extends DefaultTableCellRenderer {
	private final String yes, no;

	public BooleanRenderer(String yes, String no) {
		this.yes = yes;
		this.no = no;
	}

	@Override
	protected void setValue(Object value) {
		// Only null shows blank; any other non-true value shows the "no" word.
		setText(value == null ? "" : Boolean.TRUE.equals(value) ? yes : no);
	}
}
