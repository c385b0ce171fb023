package data;

import com.jgoodies.binding.beans.Model;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A person who takes tests. The full name is kept as first, middle and last name.
 */
public class SubjectInfo extends Model {
	/**
	 * Average Gregorian year in milliseconds, so ages come out as fractional years: 3652.425 days
	 * is 10.0.
	 */
	private static final double MILLIS_PER_YEAR = 365.2425 * 24 * 60 * 60 * 1000;

	private Long id;
	private Integer subject;
	private String firstName;
	private String middleName;
	private String lastName;
	private Calendar birthDate;
	private boolean male;
	private int group;
	private Map<FieldDef, String> customFields = new HashMap<FieldDef, String>();

	public Long getId() { return id; }
	public Integer getSubject() { return subject; }
	public void setSubject(Integer subject) { this.subject = subject; }
	public String getFirstName() { return firstName; }
	public String getMiddleName() { return middleName; }
	public String getLastName() { return lastName; }
	public Calendar getBirthDate() { return birthDate; }
	public void setBirthDate(Calendar birthDate) { this.birthDate = birthDate; }
	public boolean isMale() { return male; }
	public void setMale(boolean male) { this.male = male; }
	public int getGroup() { return group; }
	public void setGroup(int group) { this.group = group; }
	public Map<FieldDef, String> getCustomFields() { return customFields; }
	public void setCustomFields(Map<FieldDef, String> customFields) { this.customFields = customFields; }

	/**
	 * Subjects are the same stored row when their ids are; a new subject is only itself.
	 */
	@Override
	public boolean equals(Object other) {
		// Unsaved subjects (null id) are equal only to themselves, and all of them hash to 0.
		return other == this
			|| (id != null && other instanceof SubjectInfo && id.equals(((SubjectInfo)other).id));
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * The full name, "first middle last", leaving out the parts that are not set.
	 */
	public String getName() {
		StringBuilder name = new StringBuilder();
		for (String part : new String[] { firstName, middleName, lastName })
			if (part != null && part.length() > 0)
				name.append(name.length() > 0 ? " " : "").append(part);
		return name.toString();
	}

	/**
	 * Splits a full name: "Last, First Middle" when it holds a comma, else "First Middle Last"; a
	 * single word is the last name.
	 */
	public void setName(String name) {
		// All three are cleared first, so parts the new name lacks keep no old values.
		firstName = middleName = lastName = null;
		if (name == null)
			return;
		name = name.trim();
		int comma = name.indexOf(',');
		if (comma >= 0) {
			// "Smith, John Paul" gives last Smith, first John, middle Paul; "Smith," gives only
			// the last name.
			lastName = empty(name.substring(0, comma).trim());
			name = name.substring(comma + 1).trim();
			int space = name.indexOf(' ');
			firstName = empty(space < 0 ? name : name.substring(0, space));
			middleName = space < 0 ? null : empty(name.substring(space + 1).trim());
			return;
		}
		// "John Paul Smith" gives first John, middle Paul, last Smith; in "John Smith" the middle
		// is empty and becomes null.
		int first = name.indexOf(' ');
		int last = name.lastIndexOf(' ');
		if (first < 0) {
			lastName = empty(name);
			return;
		}
		firstName = name.substring(0, first);
		lastName = name.substring(last + 1);
		middleName = empty(name.substring(first, last).trim());
	}

	private static String empty(String s) {
		return s.length() == 0 ? null : s;
	}

	/** The age in years today. */
	public double getAge() {
		return getAge(new GregorianCalendar());
	}

	/** The age in years at the given time. */
	public double getAge(Calendar at) {
		return getAge(at, birthDate);
	}

	public static double getAge(Calendar now, Calendar birth) {
		// Whole instants are compared, so time of day and zone offsets count; a birth after now
		// gives a negative age.
		return (now.getTimeInMillis() - birth.getTimeInMillis()) / MILLIS_PER_YEAR;
	}

	/** An age such as 7.5 as "7 years, 6 months". */
	public static String ageString(double age) {
		// The small epsilon keeps a product just below a whole month from losing it: 7.5 gives 90
		// months, "7 years, 6 months".
		int months = (int)Math.floor(age * 12 + 1e-9);
		return (months / 12) + " years, " + (months % 12) + " months";
	}
}
