/*
 * Rebuilds TestInfo objects from the sessions XML that AnalysisXMLReader writes, by running an
 * identity transform from the source into this SAX handler. startElement and endElement dispatch
 * on the element name to small handlers that share the current subject, test, medication, custom
 * field and per-session lists as fields. The subject element must enclose its tova elements, since
 * each new test takes the subject current at its start tag. Text is gathered in chars between a
 * start tag and the end handler that consumes it.
 */
package reports;

import data.EventType;
import data.FieldDef;
import data.Medication;
import data.SubjectInfo;
import data.TestEvent;
import data.TestInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ImportTova8Handler extends DefaultHandler {
	protected final static DateFormat date = new SimpleDateFormat("yyyy/MM/dd");
	protected final static DateFormat dateTime = 
		new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	List<TestInfo> tests;
	SubjectInfo subject;
	TestInfo test;
	Medication med;
	FieldDef custom;
	List<TestEvent> events;
	List<Integer> calibrations;
	List<String> errors;
	String chars;
	
	/**
	 * Starts a fresh result list on every call; a TransformerException is printed and the tests
	 * completed before it are still returned.
	 */
	public List<TestInfo> importSource(Source source) {
		tests = new ArrayList<TestInfo>();
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			// block external DTDs and entities in imported files where supported
			try {
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			} catch (IllegalArgumentException e) { }
			Transformer id = factory.newTransformer();
			// The identity transform replays the source as SAX events into this handler's
			// callbacks.
			id.transform(source, new SAXResult(this));
		} catch (TransformerException e) { e.printStackTrace(); }
		return tests;
	}
	
	private void handleSessions(Attributes a) {}
	
	private void startSubject(Attributes a) {
		subject = new SubjectInfo();
		// A missing or non-numeric subjectid throws NumberFormatException; any gender value other
		// than "Male" marks the subject female.
		subject.setSubject(Integer.parseInt(a.getValue("subjectid")));
		subject.setName(a.getValue("name"));
		subject.setMale(a.getValue("gender").equals("Male"));
		try {
			String iso = a.getValue("iso-dob");
			// Without iso-dob, or when it fails to parse, the birth date stays unset.
			if (iso != null) {
				Calendar birthdate = new GregorianCalendar();
				birthdate.setTime(date.parse(iso));
				subject.setBirthDate(birthdate);
			}  
		} catch (ParseException e) { e.printStackTrace(); }
	}
	
	private void endSubject() {
		subject = null;
	}
	
	/**
	 * Events, calibrations and errors lists exist only between this and endSession, so those
	 * elements are expected inside a tova element.
	 */
	private void startSession(Attributes a) {
		test = new TestInfo();
		test.setSubject(subject);
		test.setSession(Integer.parseInt(a.getValue("session")));
		try {
			String iso = a.getValue("iso-time");
			if (iso != null) {
				Calendar testdate = new GregorianCalendar();
				testdate.setTime(dateTime.parse(iso));
				test.setDate(testdate);
			}
		} catch (ParseException e) { e.printStackTrace(); }
		test.setTester(a.getValue("tester"));
		test.setVersion(a.getValue("version"));
		test.setSerial(a.getValue("serial"));
		String type = a.getValue("type");
		// A type other than Visual or Auditory leaves the test type unset.
		if (type.equals("Visual")) test.setTestType(TestInfo.VISUAL);
		else if (type.equals("Auditory")) test.setTestType(TestInfo.AUDITORY);
		test.setFormat(Integer.parseInt(a.getValue("format")));
		test.setIsi(Integer.parseInt(a.getValue("isi")));
		test.setOnTime(Integer.parseInt(a.getValue("on-time")));
		test.setOffTime(Integer.parseInt(a.getValue("off-time")));
		test.setComments(a.getValue("comments"));
		events = new ArrayList<TestEvent>();
		calibrations = new ArrayList<Integer>();
		errors = new ArrayList<String>();
	}
	
	/**
	 * Hands the gathered lists to the test, records it, then clears the session fields so the next
	 * tova element starts fresh.
	 */
	private void endSession() {
		test.setEvents(events);
		test.setCalibrationTimes(calibrations);
		test.setErrors(errors);
		tests.add(test);
		test = null;
		events = null;
		calibrations = null;
		errors = null;
	}
	
	private void startCustom(Attributes a) {
		custom = new FieldDef(a.getValue("name"));
	}
	
	private void endCustom() {
		if (chars != null) {
			// The subject stays set throughout a session, so a custom field inside tova goes to
			// the test and only one outside it goes to the subject; a custom element with no text
			// is dropped.
			if (test != null) {
				if (test.getCustomFields() == null)
					test.setCustomFields(new HashMap<FieldDef,String>());
				test.getCustomFields().put(custom, chars);
			} else if (subject != null) {
				if (subject.getCustomFields() == null)
					subject.setCustomFields(new HashMap<FieldDef,String>());
				subject.getCustomFields().put(custom, chars);
			}
		}
		custom = null;
		chars = null;
	}
	
	private void startMedication(Attributes a) {
		// The name is filled in from the element text in endMedication; challenge is true only for
		// the exact string "true".
		med = new Medication("", Double.parseDouble(a.getValue("dosage")),
			Double.parseDouble(a.getValue("interval")), 
			a.getValue("challenge").equals("true"));
	}
	
	private void endMedication() {
		if (med != null) {
			if (chars != null) med.setName(chars);
			// The medication list is created on first use and needs a current test.
			if (test.getMedications() == null) test.setMedications(new ArrayList<Medication>());
			test.getMedications().add(med);
		}
		med = null;
		chars = null;
	}
	
	private void handleEvent(Attributes a) {
		// The event type code is resolved through TestInfo.findEvent.
		Long time = Long.parseLong(a.getValue("time"));
		EventType t = TestInfo.findEvent(a.getValue("type"));
		events.add(new TestEvent(time.longValue(), t));
	}
	
	private void handleCalibration(Attributes a) {
		calibrations.add(Integer.parseInt(a.getValue("time")));
	}
	
	private void endError() {
    // An error element with no text adds nothing.
    if (chars != null) errors.add(chars);
    chars = null;
  }
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
		throws SAXException
  {
		// Clearing here keeps text from an earlier element from leaking into the next end handler.
		chars = null;
		if (qName.equals("event"))
			handleEvent(attributes);
		else if (qName.equals("sessions"))
			handleSessions(attributes);
		else if (qName.equals("subject"))
			startSubject(attributes);
		else if (qName.equals("tova"))
			startSession(attributes);
		else if (qName.equals("custom"))
			startCustom(attributes);
		else if (qName.equals("medication"))
			startMedication(attributes);
		else if (qName.equals("calibration"))
		  handleCalibration(attributes);
	}
	
	/**
	 * The text chunks since the last start tag are joined; end handlers consume them and reset
	 * them to null.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		chars = (chars == null ? "" : chars) + new String(ch, start, length);
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Event, calibration and sessions elements are fully handled at their start tag, so they
		// have no end handler.
		if (qName.equals("subject"))
			endSubject();
		else if (qName.equals("tova"))
			endSession();
		else if (qName.equals("custom"))
			endCustom();
		else if (qName.equals("medication"))
			endMedication();
    else if (qName.equals("error"))
      endError();
	}
}
