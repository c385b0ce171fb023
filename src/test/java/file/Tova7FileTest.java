/*
 * Builds one complete session in memory, writes it with Tova7File.dump and reads the bytes back
 * through a second Tova7File. The round trip compares subject, session details, medications and
 * the event types of each trial. Other cases cover a subject number and group of -1 with a
 * two-line comment, and a changed checksum digit, which the reader reports in getErrors rather
 * than throwing. Event types are registered once in TestInfo's static state before any test runs.
 */
package file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import data.EventType;
import data.FieldDef;
import data.Medication;
import data.Response;
import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;
import data.TovaEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data file written by dump and read back. */
public class Tova7FileTest {
	/**
	 * Passed to both the writer and the reader, so both sides use the same field definitions.
	 */
	static final FieldDef WEIGHT = new FieldDef("Weight"), HEIGHT = new FieldDef("Height");

	@BeforeClass
	public static void eventTypes() {
		List<EventType> types = new ArrayList<EventType>();
		for (TovaEvent e : TovaEvent.values())
			types.add(new EventType(e));
		TestInfo.setEventTypes(types);
	}

	static TestInfo session() {
		SubjectInfo s = new SubjectInfo();
		s.setSubject(30042);
		s.setName("Mary Ann Reader");
		s.setBirthDate(new GregorianCalendar(1999, 11, 31));
		s.setMale(false);
		TestInfo t = new TestInfo();
		t.setSubject(s);
		t.setSession(5);
		// Calendar months count from 0: this is 14 July, and the 11 on the birth date is December.
		t.setDate(new GregorianCalendar(2023, 6, 14, 8, 15, 30));
		t.setFormat(1);
		t.setVisual(false);
		t.setTester("Tess");
		t.setSerial("SN9");
		t.setVersion("8.0");
		t.setComments("calm");
		t.setMedications(Arrays.asList(new Medication("Aspirin", 2.5, 4.5, false)));
		TestPattern p = TestPattern.getForTest(t);
		List<Response> responses = new ArrayList<Response>();
		for (int i = 0; i < p.size(); i++) {
			List<Integer> times = new ArrayList<Integer>();
			// Targets are pressed unless i is a multiple of 7, and nontargets only when i is a
			// multiple of 11. The time is 100 ms on multiples of 13 and 350 + i % 200 otherwise,
			// so nontarget 33 gets 383 ms.
			if (p.isTarget(i) ? i % 7 != 0 : i % 11 == 0)
				times.add(i % 13 == 0 ? 100 : 350 + i % 200);
			// A second press at 900 ms goes on trial 30 only when that trial already has one.
			if (i == 30 && !times.isEmpty())
				times.add(900);
			responses.add(new Response(false, false, times));
		}
		t.setResponses(responses);
		return t;
	}

	static byte[] dump(TestInfo t) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Tova7File(t, WEIGHT, HEIGHT).dump(out);
		return out.toByteArray();
	}

	static TestInfo read(byte[] file) throws Exception {
		return new Tova7File(new ByteArrayInputStream(file), WEIGHT, HEIGHT).getTestInfo();
	}

	@Test
	public void dumpAndReadBack() throws Exception {
		TestInfo t = session();
		byte[] file = dump(t);
		assertEquals("TO", new String(file, 0, 2, "US-ASCII"));
		TestInfo back = read(file);
		assertEquals(List.of(), back.getErrors());
		assertEquals(30042, back.getSubject().getSubject().intValue());
		assertEquals(3, back.getSubject().getGroup());
		assertEquals("Mary Ann Reader", back.getSubject().getName());
		assertEquals(t.getSubject().getBirthDate(), back.getSubject().getBirthDate());
		assertFalse(back.getSubject().isMale());
		assertEquals(5, back.getSession());
		assertEquals(t.getDate(), back.getDate());
		assertEquals("Tess", back.getTester());
		assertEquals("calm", back.getComments());
		assertFalse(back.isVisual());
		assertEquals(t.getMedications(), back.getMedications());
		assertEquals(t.getResponses().size(), back.getResponses().size());
		for (int i = 0; i < t.getResponses().size(); i++)
			assertEquals(t.getTypes(150).get(i), back.getTypes(150).get(i));
	}

	@Test
	public void absentSubjectAndCommentLinesReadBack() throws Exception {
		TestInfo t = session();
		t.getSubject().setSubject(-1);
		t.getSubject().setGroup(-1);
		t.setComments("calm\nrestless later");
		TestInfo back = read(dump(t));
		assertEquals(-1, back.getSubject().getSubject().intValue());
		assertEquals(-1, back.getSubject().getGroup());
		assertEquals("calm\nrestless later", back.getComments());
	}

	@Test
	public void damagedChecksumIsReported() throws Exception {
		byte[] file = dump(session());
		// the last line holds the checksum; change one of its digits
		int i = file.length - 3;
		// The digit always changes: '1' becomes '2' and anything else becomes '1'.
		file[i] = (byte)(file[i] == '1' ? '2' : '1');
		TestInfo back = read(file);
		assertTrue(back.getErrors().toString(), back.getErrors().toString().contains("probable bad checksum"));
	}
}
