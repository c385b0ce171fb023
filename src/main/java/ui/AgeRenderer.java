/*
 * Renders a table cell holding a Calendar as the subject's age on that date, reading the birth
 * date from a shared value model each time a cell is drawn, so a changed birth date shows on the
 * next repaint.
 */
package ui;

import com.jgoodies.binding.value.ValueModel;

import data.SubjectInfo;

import java.util.Calendar;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a date cell as the subject's age on that date.
 */
public class AgeRenderer extends DefaultTableCellRenderer {
	private final ValueModel birthDate;

	public AgeRenderer(ValueModel birthDate) {
		this.birthDate = birthDate;
	}

	@Override
	protected void setValue(Object value) {
		// If either date is missing, the cell is blank rather than showing an age.
		Calendar birth = (Calendar)birthDate.getValue();
		setText(value == null || birth == null ? ""
			: SubjectInfo.ageString(SubjectInfo.getAge((Calendar)value, birth)));
	}
}
