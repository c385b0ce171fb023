/*
 * Adapts a birth-date value model into whole years and months, measured from the moment the value
 * is read.
 */
package ui;

import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;

import data.SubjectInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Reads a birth date as the age today; read only.
 */
public class AgeConverter extends AbstractConverter {
	public AgeConverter(ValueModel birthDate) {
		super(birthDate);
	}

	@Override
	public Object convertFromSubject(Object birthDate) {
		// An unset birth date shows as empty text instead of failing in getAge.
		if (birthDate == null)
			return "";
		return SubjectInfo.ageString(SubjectInfo.getAge(new GregorianCalendar(), (Calendar)birthDate));
	}

	/**
	 * An age cannot be turned back into a birth date, so writes are refused.
	 */
	public void setValue(Object newValue) {
		throw new UnsupportedOperationException("the age is read only");
	}
}
