/*
 * Runs USBD against the simulated device behind com.ftdichip.ftd2xx.Device. The device is
 * factory-reset before each test, so credits, messages and faults do not leak from one test into
 * the next. One test loads and runs a full test session with fake responses and checks the
 * returned lines against the schedule built from TestPattern. The others cover a retried checksum
 * error, the non-target tone, refused authorization with no credits, and a missing device.
 */
package usbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ftdichip.ftd2xx.Device;

import data.EventType;
import data.SubjectInfo;
import data.TestEvent;
import data.TestInfo;
import data.TestPattern;
import data.TovaEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** USBD against the stand-in device: a session run, and the protocol's error paths. */
public class USBDTest {

	@Before
	public void newDevice() {
		// Replaces the shared device and plugs it in, so a pending corrupt checksum or an
		// unplugged state from an earlier test cannot carry over.
		Device.factoryReset();
	}

	/** A practice-length schedule run as a test session comes back in order, with a press 0.4 s after each target. */
	@Test
	public void sessionReturnsScheduledEventsInOrder() throws Exception {
		SubjectInfo subject = new SubjectInfo();
		subject.setSubject(7);
		// GregorianCalendar months count from 0, so 4 is May, and the subject line later shows
		// 2010-05-01.
		subject.setBirthDate(new GregorianCalendar(2010, 4, 1));
		TestInfo test = new TestInfo();
		test.setSubject(subject);
		test.setSession(3);
		test.setDate(Calendar.getInstance());
		test.setVisual(true);
		test.setFormat(0);

		List<EventType> types = new ArrayList<EventType>();
		for (TovaEvent e : TovaEvent.values())
			types.add(new EventType(e));
		TestInfo.setEventTypes(types);
		// Exactly one credit, so starting the run must take it and leave zero.
		Device.setCredits(1);
		USBD usbd = new USBD();
		// With fake responses on, the device adds a press 0.4 s of session time after every
		// target.
		usbd.fakeResponses(true);
		usbd.newSession(test);
		usbd.startUsbdSession();
		// The device ends a run after about three seconds of real time; the loop polls every 200
		// ms and has no timeout.
		while (usbd.getStatusSessionStatus() != USBD.SessionStatus.FINISHED) {
			Thread.sleep(200);
		}
		Vector<String> lines = usbd.getSession();
		assertEquals(0, usbd.getRemainingCredits());

		// getsession answers six lines: header "1", the subject line, calibration, event codes,
		// start line and the event list.
		assertEquals(6, lines.size());
		assertEquals("1", lines.get(0));
		assertTrue(lines.get(1), lines.get(1).matches("7,3,.*,2010-05-01,f"));
		String[] codes = lines.get(3).split(",");
		// Expected order: the count-down, start and a focus event, then for each trial its
		// stimulus and a focus event, with the added press after each target.
		List<TovaEvent> expected = new ArrayList<TovaEvent>();
		expected.add(TovaEvent.TOVA_COUNT_THREE);
		expected.add(TovaEvent.TOVA_COUNT_TWO);
		expected.add(TovaEvent.TOVA_COUNT_ONE);
		expected.add(TovaEvent.TOVA_START);
		expected.add(TovaEvent.TOVA_VISUAL_FOCUS);
		TestPattern pattern = TestPattern.getForTest(test);
		for (int i = 0; i < pattern.size(); i++) {
			expected.add(pattern.isTarget(i) ? TovaEvent.TOVA_VISUAL_TARGET : TovaEvent.TOVA_VISUAL_NONTARGET);
			expected.add(TovaEvent.TOVA_VISUAL_FOCUS);
			if (pattern.isTarget(i)) {
				expected.add(TovaEvent.TOVA_SWITCH1_DOWN);
			}
		}

		// Read as TestEntryFrame reads it: running sums of seconds, indices into the codes line
		List<String> got = new ArrayList<String>();
		List<TestEvent> events = new ArrayList<TestEvent>();
		long time = 0, target = -1;
		for (String event : lines.get(5).split(";")) {
			String[] pair = event.split(",");
			// Each pair holds the delta in seconds from the previous event; for example, 0.5 then
			// 0.4 give running times of 500000 and 900000 µs. Parsing through float loses a little
			// precision, hence the 10 µs tolerance below.
			time += (long) (Float.parseFloat(pair[0]) * 1E06);
			// The second field is an index into the codes line, not a code itself.
			String code = codes[Integer.parseInt(pair[1])];
			got.add(code);
			events.add(new TestEvent(time, TestInfo.findEvent(code)));
			if (code.equals(TovaEvent.TOVA_VISUAL_TARGET.getCode())) {
				target = time;
			} else if (code.equals(TovaEvent.TOVA_SWITCH1_DOWN.getCode())) {
				// Each press must come 400000 µs after the latest target, within 10 µs.
				assertEquals(400000, time - target, 10);
			}
		}
		List<String> want = new ArrayList<String>();
		for (TovaEvent e : expected) {
			want.add(e.getCode());
		}
		assertEquals(want, got);
		// stored as the session's events, they give one response per trial, each target answered
		test.setEvents(events);
		assertEquals(pattern.size(), test.getResponses().size());
		for (int i = 0; i < pattern.size(); i++) {
			assertEquals(pattern.isTarget(i), !test.getResponses().get(i).getTime().isEmpty());
		}
	}

	@Test
	public void corruptedChecksumIsRetried() throws Exception {
		USBD usbd = new USBD();
		// System.out is swapped for a buffer to catch the retry message, and it is restored in
		// finally even if the call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The next reply that carries a checksum gets that checksum plus one; the user query must
		// still return CLINICAL after a retry.
		Device.corruptNextCRC();
		try {
			System.setOut(new PrintStream(log, true));
			assertEquals(USBD.UserType.CLINICAL, usbd.getUserType());
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().contains("retrying: usbd.USBDCRCException"));
	}

	@Test
	public void nonTargetToneIsNotTheTargetTone() throws Exception {
		USBD usbd = new USBD();
		// The device reports the tone it last switched to in its status lines.
		usbd.toneNonTarget();
		assertTrue(usbd.sendTerminalCommand("getstatus").contains("toneState: nontarget"));
	}

	/** Credits come only by authorization, and the device refuses it with an "Error:" line. */
	@Test
	public void noCreditsAndAuthorizationRefused() throws Exception {
		USBD usbd = new USBD();
		assertEquals(0, usbd.getRemainingCredits());
		// The device tags each order with the next number, here 1, so asking for messages from 0
		// returns that single entry.
		usbd.normalOrder(5);
		assertEquals(1, usbd.getMessages(0).size());
		try {
			// The device refuses every acceptmessage after checking its two numbers, and its
			// Error: line reaches the caller as USBDErrorException.
			usbd.acceptMessage(1, 5);
			fail();
		} catch (USBDErrorException e) {
			assertTrue(e.getMessage().startsWith("Error: "));
		}
		assertEquals(0, usbd.getRemainingCredits());
	}

	@Test(expected = USBDDeviceMissingException.class)
	public void missingDevice() throws Exception {
		// Unplugged, the device list is empty and the constructor must throw; finally plugs the
		// device back in whatever happens.
		Device.setMissing(true);
		try {
			new USBD();
		} finally {
			Device.setMissing(false);
		}
	}
}
