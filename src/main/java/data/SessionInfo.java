package data;

import com.jgoodies.binding.beans.Model;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * One session of a subject, with the session's own custom field values.
 */
public class SessionInfo extends Model {
	private Long id;
	private SubjectInfo subject;
	private int session;
	private Calendar date;
	/**
	 * Keyed by FieldDef, which compares by name, so a value for a field with the same name
	 * replaces the old one.
	 */
	private Map<FieldDef, String> customFields = new HashMap<FieldDef, String>();

	public Long getId() { return id; }
	public SubjectInfo getSubject() { return subject; }
	public void setSubject(SubjectInfo subject) { this.subject = subject; }
	public int getSession() { return session; }
	public void setSession(int session) { this.session = session; }
	public Calendar getDate() { return date; }
	public void setDate(Calendar date) { this.date = date; }
	public Map<FieldDef, String> getCustomFields() { return customFields; }
	public void setCustomFields(Map<FieldDef, String> customFields) { this.customFields = customFields; }

	/**
	 * The subject's age in years on the day of the session.
	 */
	public double getAge() {
		// Needs the subject, its birth date and the session date set; a null one throws a
		// NullPointerException.
		return subject.getAge(date);
	}
}
