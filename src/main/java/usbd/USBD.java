/*
 * Drives a serial-over-USB instrument through the FTDI D2XX library. Each high-level call becomes
 * a text command line, sometimes followed by a parameter block and its CRC-32, and reply lines are
 * read until "OK". commandGeneral is the common path: it opens the device, flushes the link until
 * "OK" comes back, sends the command, checks the checksum that closes the reply, retries on
 * USBDRetryableException and closes the device. Status queries turn "key: value, value" lines into
 * enums, and session setup builds a timed event script from the test pattern. The device handle
 * and the partial-line buffer are per-instance state shared by every command.
 */
package usbd;

import com.ftdichip.ftd2xx.DataBits;
import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.DeviceDescriptor;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.ftdichip.ftd2xx.FlowControl;
import com.ftdichip.ftd2xx.Parity;
import com.ftdichip.ftd2xx.Port;
import com.ftdichip.ftd2xx.Service;
import com.ftdichip.ftd2xx.StopBits;

import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;
import data.TovaEvent;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import util.I18N;

/*
 * Implements the USBD<->Java interface
 */
public class USBD {

	/**
	 * getUserType picks a constant by comparing the device's reply with toLC(), so the names must
	 * match the device's words once lower-cased.
	 */
	public static enum UserType {
		CLINICAL,
		SCREENING,
		RESEARCH,
		SCHOOL;

		/** Return the lower case
		 * @return
		 */
		public String toLC() {
			return this.toString().toLowerCase();
		}
	}


	/**
	 * screenString is the word sent as the parameter block of the "screen" command.
	 */
	public static enum ScreenTypes {
		BLANK_SCREEN_TYPE        ("blank" ),
		SOLID_SCREEN_TYPE        ("solid" ),
		TEST_0x55_SCREEN_TYPE    ("0x55"  ),
		TEST_0xAA_SCREEN_TYPE    ("0xAA"  ),
		TVF_SCREEN_TYPE          ("tvf"   ),
		TVT_SCREEN_TYPE          ("tvt"   ),
		TVN_SCREEN_TYPE          ("tvn"   ),
		ONE_SCREEN_TYPE          ("one"   ),
		TWO_SCREEN_TYPE          ("two"   ),
		THREE_SCREEN_TYPE        ("three" ),
		TOVA_LOGO_SCREEN_TYPE    ("tova"  ); 
		public String screenString;
		ScreenTypes(String screenString) {
			this.screenString = screenString;
		}
	}

	/**
	 * These status enums are looked up with valueOf on the upper-cased reply text, so each
	 * constant name must equal a device word in upper case.
	 */
	public static enum SessionDataStatus {
		NONE,
		READY,
		DONE
	}

	public static enum TestCreditStatus {
		NONE,
		CREDITED
	}

	public static enum CalibrationStatus {
		NONE,
		CALIBRATED,
		CALIBRATING
	}

	public static enum SessionStatus {
		NONE,
		PROGRESS,
		PAUSED,
		FINISHED,
		SESSION_ERROR
	}

	public static enum MicroswitchStatus {
		NONE,
		WAITING
	}

	/**
	 * Filled from the comma-separated "errorStates" status entry; an unknown word makes valueOf
	 * throw IllegalArgumentException.
	 */
	public static enum ErrorStatus {
		CAN_COMMUNICATIONS_ERROR,
		NO_STATUS_MESSAGE_RECEIVED_ERROR,
		FLASH_WRITE_ERROR,
		FLASH_ERASE_ERROR,
		FLASH_PREPARE_ERROR,
		MICROSWITCH_BAD_POWER,
		MICROSWITCH_BROKEN_SWITCH,
		BROWNOUT_DETECTED,
	}


	/**
	 * Applied by open() with 8 data bits, 1 stop bit, no parity and no flow control.
	 */
	private static int speed = 115200;

	private final Device device;

	/**
	 * Holds the characters received since the last carriage return. It is kept across usbdReadline
	 * calls, so a line cut off by a timeout is finished by the next read; flushFIFOs discards it
	 * when it cannot resynchronise.
	 */
	private StringBuffer partialReadBuffer = new StringBuffer("");

	/**
	 * Formats for the timestamps and birth dates sent in session and start-session parameter
	 * blocks.
	 */
	static DateFormat fmtTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Set only by getStatusSessionStatus when the status word has a trailing number: "paused 117"
	 * leaves 117 here. It stays 0 until then.
	 */
	int statusCode;


	/** Use the first FTDI device found and print its descriptor
	 * @throws Exception 
	 */
	public USBD() throws Exception
	{
		Device[] usbds;
		try {
			// A missing native library surfaces as UnsatisfiedLinkError or NoClassDefFoundError.
			// Both are wrapped in a checked Exception so callers deal with one failure type.
			usbds = Service.listDevices();
		} catch (UnsatisfiedLinkError e) {
			throw new Exception(e);
		} catch (NoClassDefFoundError e) {
			throw new Exception(e);
		} 
		if (usbds.length == 0) {
			throw new USBDDeviceMissingException(I18N.__("No FTDI devices found."));
		}

		// Only the first listed device is used. It is not opened here; each command opens and
		// closes it.
		this.device = usbds[0];

		DeviceDescriptor descriptor = device.getDeviceDescriptor();
		System.out.println(I18N.__("Manufacturer: ") + descriptor.getManufacturer());
		System.out.println(I18N.__("Serial Number: ") + descriptor.getSerialNumber());
		System.out.println(I18N.__("Product Description: ") + descriptor.getProductDescription());
		System.out.println(I18N.__("Found FDTI device ") + device.toString());
	}


	public void usbdTransmitChar(char c) throws Exception {

		usbdTransmitString(""+c);
	}


	/** Sends data to USBD one character at a time, waiting for the transmit queue to drain before each.
	 * @param stringToSend
	 * @throws Exception 
	 */
	public void usbdTransmitString(String stringToSend) throws Exception {
		{
			// Sleeps 1 ms and then waits for the transmit queue to empty before each byte, so a
			// 10-character command takes at least 10 ms.
			for (int i = 0 ; i < stringToSend.length() ; i++) {
				Thread.sleep(1);  // Max rate 1Kbyte/sec.
				while (device.getTransmitQueueStatus() > 0)
				{
					Thread.sleep(10);
				}

				device.write(stringToSend.charAt(i));
			}
		}
	}
	
	
	
	/**
	 * Flushes and sends the line but neither opens the device nor reads a reply, so the device
	 * must already be open. Only a USBDRetryableException from the flush or the write is retried,
	 * and the third one is rethrown.
	 */
	public void sendCommand(String cmd) throws Exception {
		int maxRetrys = 3;
		int curRetry = 1;
		while (curRetry <= maxRetrys) {
			try {
				flushFIFOs();
				{
					usbdTransmitString(cmd + "\r\n");
					System.out.println("Sending: '" + cmd + "'");
				}
				return;
			} catch (USBDRetryableException e) {
				if (curRetry == maxRetrys) {
					System.err.println("More than " + curRetry + " CRC retries!");
					throw e;
				}
				System.out.println(I18N.__("WARNING: Got an exception while interacting with USB device, retrying: ") + e.toString());
			}
			curRetry++;
		}
	}


	/**
	 * Opens the device and purges both buffers so stale bytes from an earlier exchange are not
	 * read as a reply. It then sets 115200 baud 8N1 with no flow control, drops RTS and DTR, and
	 * waits 100 ms for the port to settle.
	 */
	public void open() throws FTD2xxException, InterruptedException {
		device.open();
		device.setUSBParameters(4096, 4096);

		device.purgeTransmitBuffer();
		device.purgeReceiveBuffer();

		Port port = device.getPort();
		port.setBaudRate(speed);
		port.setDataCharacteristics(
				DataBits.DATA_BITS_8
				, StopBits.STOP_BITS_1
				, Parity.NONE);
		port.setFlowControl(FlowControl.NONE);
		port.setRTS(false);
		port.setDTR(false);
		Thread.sleep(100);
	}

	public void close() throws FTD2xxException {
		device.close();
	}






	/**
	 * Runs up to two rounds. Each round sends four blank lines and reads up to ten lines, waiting
	 * 1 s for each, looking for exactly "OK". After an "OK" it drains lines until a 100 ms read
	 * times out, so the command starts on an empty input stream. When no "OK" arrives it drops the
	 * partial line and returns without throwing.
	 */
	void flushFIFOs() throws Exception {
		for (int k = 0 ; k < 2 ; k ++ ) { // num retries
			// Send newline
			{
				System.out.println("Sending newline...");
				usbdTransmitString("\r\n\r\n\r\n\r\n");
			}

			// Eat data until we find "OK"
			for (int j = 0 ; j < 10 ; j ++) {  // num retries
				String line = usbdReadline(1000);  // Wait a second
				if (line != null && line.equals("OK")) {
					System.out.println("Got line back: '" + line + "'");
					// Flush all extra lines
					while (null != (line = usbdReadline(100))) {
						// Do nothing
					}
					return;  // The FIFOs should be in a good state now
				}
			}
		}
		// If we get here, we could not flush the FIFOs
		partialReadBuffer = new StringBuffer("");
	}


	/** Return next line read from USBD, without the trailing newline, or null if no full line
	 * arrives within the timeout.
	 * 
	 * @param timeout Time to wait in milliseconds
	 * @return
	 * @throws Exception 
	 */
	public String usbdReadline(long timeout) throws Exception {
		// Busy-polls the receive queue. Bytes other than CR and LF are appended, an LF is dropped
		// and a CR ends the line. "AB\r\n" therefore returns "AB", and the LF is skipped on the
		// next call. A CR with nothing buffered returns "". On timeout the partial text stays
		// buffered.
		long start = System.currentTimeMillis();
		long delta = 0;
		int spin = 0;
		do {
			// Have we read a newline?
			{
				if (device.getReceiveQueueStatus() > 0) {
					int ch = device.read();
					if (ch != '\n' && ch != '\r') {
						// The int from read() is cast straight to a char, so each received byte
						// becomes the character with the same code from 0 to 255.
						partialReadBuffer.append((char)ch);
					} else {
						if (ch == '\r') {
							// Return result, minus the newline
							String ret = partialReadBuffer.toString();  // 8bit encoding
							partialReadBuffer = new StringBuffer();
							// delta still holds the elapsed time from the previous pass, which is
							// used to log slow replies.
							if (delta > 1000) {
								System.out.println("  Long response took " + delta);
							}
							return ret;
						}
					}
				} else {
					spin++;
				}
			}
			delta = System.currentTimeMillis() - start;
		} while (delta < timeout);
		System.out.println("  Timeout! " + delta);
		return null;
	}


	/**
	 * Returns only the first reply line. An empty reply makes get(0) throw
	 * ArrayIndexOutOfBoundsException.
	 */
	String commandChecked(String cmd) throws Exception {
		return commandChecked(cmd, null);
	}

	String commandChecked(String cmd, String parameters) throws Exception {
		Vector<String> r = commandGeneral(cmd, parameters, 1);
		return r.get(0);
	}

	/**
	 * Returns every reply line the device sent before "OK".
	 */
	public Vector<String> sendTerminalCommand(String cmd) throws Exception {
		return commandGeneral(cmd, null, -1);
	}


	/* The core driver routine - send a command */
	void commandVoid(String cmd) throws Exception {
		commandVoid(cmd, null);
	}

	/* The core driver routine - send a command */
	void commandVoid(String cmd, String parameters) throws Exception {
		// The reply lines are discarded, but error, timeout and checksum exceptions still
		// propagate.
		commandGeneral(cmd, parameters, 0);
	}


	/* The core driver routine - send a command */
	Vector<String> commandGeneral(String cmd, String data, int numLinesToReadBack) throws Exception {
		// Each command is a full open, flush, send, read and close cycle. The finally block closes
		// the device even when every retry fails.
		open();
		int maxRetrys = 3;
		int curRetry = 1;
		Vector<String> ret = null;
		try {
			while (curRetry <= maxRetrys) {
				try {
					flushFIFOs();
					// A fresh vector for each attempt keeps lines from a failed attempt out of the
					// result.
					ret = new Vector<String>();

					{
						usbdTransmitString(cmd + "\r\n");
						System.out.println("Sending: '" + cmd + "'");
						CRC32 crc32 = new CRC32();
						if (data != null) {
							// Handle checksum thing
							crc32.update(data.replaceAll("\n$", "").getBytes());
							long crc = crc32.getValue();
							System.out.println("Sending: '" + data + "'");
							usbdTransmitString(data);
							System.out.println("Sending: '" + crc + "'");
							usbdTransmitString(crc + "\r\n");
						}
						while (true) {
							// Each reply line may take up to 10 s. A timeout becomes
							// USBDNullResponseException.
							String s = usbdReadline(10000);
							if (s == null) {
								throw new USBDNullResponseException();
							}
							System.out.println("Rcvd: '" + s + "'");
							// Any line starting with "Error: " aborts the exchange with the
							// device's text.
							if (s.startsWith("Error: ")) {
								throw new USBDErrorException(s);
							}
							if (s.equals("OK")) {
								// Done, and drop crc
								if (ret.size() > 1) {  // Only check the CRC if the response was non-empty
									String sum = ret.remove(ret.size() - 1);
									long crc;
									try {
										// A non-numeric checksum line is reported as an unexpected
										// response.
										crc = Long.parseLong(sum);
									} catch (NumberFormatException e) {
										throw new USBDUnexpectedResponseException("Expected checksum: " + sum);
									}
									crc32.reset();
									for (String s1 : ret) {
										crc32.update((s1 + "\r\n").getBytes());
									}
									// A mismatch throws USBDCRCException with the expected and
									// computed values.
									if (crc32.getValue() != crc) {
										throw new USBDCRCException(crc, crc32.getValue());
									}
								}
								return ret;
							}
							ret.add(s);
						}
					}
				} catch (USBDRetryableException e) {
					// The attempt counter starts at 1, so a third failure rethrows the exception
					// and no further attempt is made.
					if (curRetry == maxRetrys) {
						System.err.println("More than " + curRetry + " CRC retries!");
						throw e;
					}
					System.out.println(I18N.__("WARNING: Got an exception while interacting with USB device, retrying: ") + e.toString());
				}
				curRetry++;
			}
		} finally {
			close();
		}

		return ret;
	}









	static String dateStamp(Calendar date) {
		return fmtDate.format(date.getTime());
	}

	static String timeStamp(Calendar date) {
		return fmtTime.format(date.getTime());
	}



	/** Return the Serial number of the USBD 
	 * @return The Serial number
	 * @throws Exception 
	 */
	public String getSerialNumber() throws Exception {
		return commandChecked("serial");
	}


	public UserType getUserType() throws Exception {
		String reply = commandChecked("user");
		UserType[] utlist = UserType.values();
		for (UserType ut : utlist) {
			// The comparison is exact and case-sensitive: "research" maps to RESEARCH, while
			// "Research" reaches the exception.
			if (reply.equals(ut.toLC())) {
				return ut;
			}
		}
		throw new Exception("ERROR: Unable to map usertype '" + reply + "' indicated by device to an enum");
	}



	public String[] getSessionTypes() throws Exception {
		// The parts are not trimmed, so spaces after the commas stay in the names.
		return commandChecked("sessiontypes").split(",");
	}


	/** Return the current test session as an array of Strings.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Vector<String> getSession() throws Exception {
		return commandGeneral("getsession", null, 6);
	}


	public String getPracticeSession() throws Exception {
		return commandChecked("getpractice");
	}


	/**
	 * Converts milliseconds to seconds as a float string: 1500 gives "1.5" and 0 gives "0.0".
	 */
	private static String interval(int ms) {
		return Float.toString((float)ms / 1000);
	}


	/**
	 * The index is the event's position in TovaEvent.values(), which is the same order as the code
	 * table written into the session header. The script refers to events by this number.
	 */
	private static int indexOfEvent(TovaEvent[] events, TovaEvent which) {
		for (int i = 0 ; i < events.length ; i++) {
			if (events[i] == which) {
				return i;
			}
		}
		throw new RuntimeException(I18N.__("Unknown event! ") + which.getCode());
	}


	/** Create a practice session 
	 * @param test
	 * @throws Exception
	 */
	public void newPracticeSession(TestInfo test) throws Exception {
		// The format is set to 0 while newSessionInternal reads the test, then the caller's value
		// is put back.
		int format  = test.getFormat();
		test.setFormat(0);
		newSessionInternal("newpracticesession", test);
		test.setFormat(format);
	}


	/** Create a test session in the flash memory of the USB device
	 * @param test
	 * @throws Exception
	 */
	public void newSession(TestInfo test) throws Exception {
		newSessionInternal("newsession", test);
	}



	/**
	 * The payload has a "1" line, then a subject line "subject,session,timestamp,birthdate,m|f",
	 * then every event code in a comma-separated line. It ends with one script line of
	 * "delay,eventIndex;" pairs.
	 */
	private void newSessionInternal(String command, TestInfo test) throws Exception
	{
		SubjectInfo s = test.getSubject();
		StringBuffer sb = new StringBuffer();
		sb.append("1"); // Test Session
		sb.append("\r\n");
		sb.append(s.getSubject() + ",");
		sb.append(test.getSession() + ",");
		sb.append(timeStamp(test.getDate()) + ",");
		sb.append(dateStamp(s.getBirthDate()) + ",");
		sb.append(s.isMale()?"m":"f");
		sb.append("\r\n");
		TovaEvent[] events = TovaEvent.values();
		for (TovaEvent te : events) {
			sb.append(te.getCode()).append(",");
		}
		// Removes the comma after the last event code.
		sb.deleteCharAt(sb.length() - 1);
		sb.append("\r\n");

		// With onTime 100, offTime 200 and isi 2000: focus is "0.1", the first stimulus delay is
		// "0.1" and later stimuli use rest "1.9". Each stimulus and its off event together span
		// 2.0 s, the isi.
		int focusTime = test.getOffTime() - test.getOnTime();
		String first, rest, stim, focus;
		stim = first = interval(test.getOnTime()) + ",";
		rest = interval(test.getIsi() - focusTime) + ",";
		focus = interval(focusTime) + ",";

		// Countdown cues three, two, one and start, with delays 0.0, 2.0, 2.0 and 2.0 seconds.
		sb.append("0.0" + "," + indexOfEvent(events, TovaEvent.TOVA_COUNT_THREE) + ";");
		sb.append("2.0" + "," + indexOfEvent(events, TovaEvent.TOVA_COUNT_TWO) + ";");
		sb.append("2.0" + "," + indexOfEvent(events, TovaEvent.TOVA_COUNT_ONE) + ";");
		sb.append("2.0" + "," + indexOfEvent(events, TovaEvent.TOVA_START) + ";");
		if (!test.isVisual()) {
			// Provide an initial focus cue for the audible tests
			sb.append("0.0" + "," + indexOfEvent(events, TovaEvent.TOVA_VISUAL_FOCUS) + ";");
		}

		// Visual tests use the focus screen as their "off" event, and auditory tests use the
		// auditory-off event.
		String eventOff = Integer.toString(indexOfEvent(events, test.isVisual() ? TovaEvent.TOVA_VISUAL_FOCUS : TovaEvent.TOVA_AUDITORY_OFF));
		String eventTarget = Integer.toString(indexOfEvent(events, test.isVisual() ? TovaEvent.TOVA_VISUAL_TARGET : TovaEvent.TOVA_AUDITORY_TARGET));
		String eventNontarget = Integer.toString(indexOfEvent(events, test.isVisual() ? TovaEvent.TOVA_VISUAL_NONTARGET : TovaEvent.TOVA_AUDITORY_NONTARGET));

		TestPattern p = TestPattern.getForTest(test);
		// Opens the trial sequence with an immediate off event.
		sb.append(interval(0) + "," + eventOff + ";");
		for (int i = 0 ; i < p.size() ; i++) {
			// The first stimulus waits onTime; after it, stim is replaced by rest, so every later
			// stimulus waits isi minus focus time.
			sb.append(stim + (p.isTarget(i) ? eventTarget : eventNontarget) + ";");  // Stimulus
			sb.append(focus + eventOff + ";");  // kill stimulus
			stim = rest;
		}
		// The closing stop waits isi minus offTime (1800 ms gives "1.8") and has no trailing
		// semicolon.
		sb.append(interval(test.getIsi() - test.getOffTime()) + "," + indexOfEvent(events, TovaEvent.TOVA_STOP));

		sb.append("\r\n");
		commandVoid(command, sb.toString());
	}


	/* Set audio volume from 0-10 */
	public void setAudioVolume(int newVolume) throws Exception {
		// Clamps to 0 through 10, so 15 is sent as 10 and -3 as 0. The value goes in a parameter
		// block and is checksummed.
		newVolume = Math.min(10, Math.max(newVolume, 0));  // Clip
		commandVoid("setvolume", newVolume + "\r\n");
	}


	public void waitForButtonPress() throws Exception {
		commandVoid("wait");
	}


	public Vector<String> getKeyspaceOffsets() throws Exception {
		return commandGeneral("getkeyspaceoffsets", null, 2);
	}


	/**
	 * The argument is part of the command line itself, so no parameter block or CRC is sent.
	 */
	public void mux(boolean on) throws Exception {
		commandVoid("mux " + (on?"on":"off"));
	}

	public void vmux(boolean on) throws Exception {
		commandVoid("vmux " + (on?"on":"off"));
	}

	public void amux(boolean on) throws Exception {
		commandVoid("amux " + (on?"on":"off"));
	}



	public void screen(ScreenTypes st) throws Exception {
		commandGeneral("screen", st.screenString + "\r\n", 0);
	}



	public void toneTarget() throws Exception {
		commandVoid("tonetarget");
	}

	public void toneNonTarget() throws Exception {
		commandVoid("tonenontarget");
	}

	public void toneOff() throws Exception {
		commandVoid("toneoff");
	}


	public void fakeResponses(boolean on) throws Exception {
		commandVoid("fakeresponse " + (on?"on":"off"));
	}


	public String getStatusRaw() throws Exception {
		return commandChecked("getstatus");
	}


	private Map<String, Set<String>> getStatiInternal() throws Exception {
		// Each line is split on ":" and only the text between the first and second colon becomes
		// the value list. "errorStates: flash_write_error, brownout_detected" gives the key
		// "errorStates" and two trimmed words. A line without a colon maps to an empty set, and a
		// repeated key replaces the earlier one.
		Map<String, Set<String>> ret = new HashMap();
		// sessionStatus: midSession 117
		// calibrationState: running
		Vector<String> lines = commandGeneral("getstatus", null, 6);
		for (String l : lines) {
			HashSet<String> statusSet = new HashSet<String>();
			String[] parts = l.split(":");
			if (parts.length > 1) {
				String[] statusList = parts[1].split(",");
				for (String s : statusList) {
					statusSet.add(s.trim());
				}
			}
			ret.put(parts[0], statusSet);
		}
		return ret;
	}
	/**
	 * Takes the first element in HashSet order, which is arbitrary when there are several. An
	 * absent key gives a null set and a NullPointerException, and an empty set gives
	 * NoSuchElementException.
	 */
	private String getStatusSetByTypeSingle(String type) throws Exception {
		Set<String> s = getStatusSetByType(type);
		Iterator<String> i = s.iterator();
		return i.next();
	}

	/**
	 * Every call makes its own "getstatus" round trip, so two status getters query the device
	 * twice.
	 */
	private Set<String> getStatusSetByType(String type) throws Exception {
		Map<String, Set<String>> statusSet = getStatiInternal();
		return statusSet.get(type);
	}
	public SessionDataStatus getStatusSessionData() throws Exception {
		String s = getStatusSetByTypeSingle("sessionDataState");
		return SessionDataStatus.valueOf(s.toUpperCase());
	}
	public TestCreditStatus getStatusTestCredit() throws Exception {
		String s = getStatusSetByTypeSingle("testCreditState");
		return TestCreditStatus.valueOf(s.toUpperCase());
	}
	public CalibrationStatus getStatusCalibration() throws Exception {
		String s = getStatusSetByTypeSingle("calibrationState");
		return CalibrationStatus.valueOf(s.toUpperCase());
	}
	public SessionStatus getStatusSessionStatus() throws Exception {
		String s = getStatusSetByTypeSingle("sessionStatus");
		// A word followed by a space and digits is split into the status word and statusCode. Any
		// other text is passed whole to valueOf.
		Pattern p = Pattern.compile("^(.+?) (\\d+)$");
		Matcher m = p.matcher(s);
		if (m.matches()) {
			SessionStatus ret = (SessionStatus.valueOf(m.group(1).toUpperCase()));
			statusCode = Integer.parseInt(m.group(2));
			return ret;
		}
		return SessionStatus.valueOf(s.toUpperCase());
	}
	public MicroswitchStatus getStatusMicroswitch() throws Exception {
		String s = getStatusSetByTypeSingle("microswitchState");
		return MicroswitchStatus.valueOf(s.toUpperCase());
	}
	public Set<ErrorStatus> getStatusErrors() throws Exception {
		// An empty error list gives an empty EnumSet, and any unrecognised word throws
		// IllegalArgumentException.
		Set<ErrorStatus> ret = EnumSet.noneOf(ErrorStatus.class);
		Set<String> errorSet = getStatusSetByType("errorStates");
		for (String s : errorSet) {
			ret.add(ErrorStatus.valueOf(s.toUpperCase()));
		}
		return ret;
	}
	public int getStatusCode() {
		return statusCode;
	}


	public void pause() throws Exception {
		commandVoid("pause");
	}


	public void startCalibration() throws Exception {
		commandVoid("startcalibration");
	}


	public String getCalibration() throws Exception {
		return commandChecked("getcalibration");
	}


	private void startSession(String sessionType) throws Exception {
		// The parameter block is the current local time and the session type, each on its own
		// line.
		String data =
				timeStamp(new GregorianCalendar())
				+ "\r\n"
				+  sessionType
				+ "\r\n";
		commandVoid("startsession", data);
	}


	public void startPracticeSession(String sessionType) throws Exception {
		String data =
				timeStamp(new GregorianCalendar())
				+ "\r\n"
				+  sessionType
				+ "\r\n";
		commandVoid("startpractice", data);
	}


	public void startUsbdSession() throws Exception {
		startSession("usbd");
	}


	public void startPteSession() throws Exception {
		startSession("pte");
	}


	public void setScalingFactors(int horozontal, int vertical) throws Exception {
		// Both factors are clamped to 0 through 300 before sending.
		horozontal = Math.min(300, Math.max(horozontal, 0));
		vertical = Math.min(300, Math.max(vertical, 0));
		commandVoid("setscalingfactor", horozontal + "\r\n" + vertical + "\r\n");
	}

	/**
	 * An inner class, so instances are created through a USBD instance.
	 */
	public class DeviceVersion {
		public String deviceType = "";
		public String deviceFirmwareVersion = "";
		public String deviceBoardVersion = "";

		public DeviceVersion(String type, String firmwareVersion, String boardVersion) {
			deviceType = type;
			deviceFirmwareVersion = firmwareVersion;
			deviceBoardVersion = boardVersion;
		}
		
		@Override
		public String toString() {
			return "(" + deviceType + ", " + deviceFirmwareVersion + ", " + deviceBoardVersion + ")";
		}
	}


	public String getVersion() throws Exception {
		// usbd, 1.0, 1.0
		// micro, 1.0, 1.0
		// pte, 1.0, 1.0
		Vector<DeviceVersion> deviceList = getAttachedDeviceList();
		// Returns the firmware field of the first entry whose type is exactly "usbd".
		for (DeviceVersion dev : deviceList) {
			if (dev.deviceType.equals("usbd")) {
				return dev.deviceFirmwareVersion;
			}
		}
		throw new Exception("Unable to identify usbd firmware version");
	}


	public Vector<DeviceVersion> getAttachedDeviceList() throws Exception {
		Vector<DeviceVersion> ret = new Vector<DeviceVersion>();
		Vector<String> deviceList = commandGeneral("version", null, 1);
		for (String s : deviceList) {
			String[] parts = s.split(",");
			// Each line must have at least three comma-separated fields; fewer throw
			// ArrayIndexOutOfBoundsException, and extra fields are ignored.
			ret.add(new DeviceVersion(parts[0].trim(), parts[1].trim(), parts[2].trim()));
		}
		return ret;
	}



	public void stop() throws Exception {
		commandVoid("stop");
	}


	public void resume() throws Exception {
		commandVoid("resume");
	}


	public void reset() throws Exception {
		// Skips commandGeneral. It waits up to 10 s for one reply line and ignores it, with no
		// "OK" check, no CRC and no retry.
		open();
		try {
			flushFIFOs();
			{
				usbdTransmitString("reset\r\n");
				usbdReadline(10000);
			}
		} finally {
			close();
		}
	}


	public int getRemainingCredits() throws Exception {
		// A non-numeric reply throws NumberFormatException.
		return Integer.parseInt(commandChecked("credit")); 
	}

	public void normalOrder(int count) throws Exception {
		commandVoid("normalorder", count + "\r\n"); 
	}

	public Vector<String> getMessages(int skip) throws Exception {
		// The skip count is sent as a parameter block, and all returned lines are logged.
		Vector<String> r = commandGeneral("getmessages", skip + "\r\n", -1); 
		for (String s : r) {
			System.out.println("Got back message: " + s);
		}
		return r;
	}

	public void acceptMessage(int tag, int msg) throws Exception {
		commandVoid("acceptmessage", tag + "\r\n" + msg + "\r\n");
	}


	public void clearflashfirmwaretempspace() throws Exception {
		commandVoid("clearflashfirmwaretempspace");
	}


	/** Load a new firmware image binary file into the USBD's flash.  Throws an exception if anything goes wrong.
	 * 
	 * 
	 * 
	 * Square braces [ ] are considered to not exist when interperting this syntax.
	 * The command is identified, followed immediately by a newline
	 * All numbers are decimal
	 * All binary files are sent as ASCII hex strings
	 * 
	 * Command: loadflashfirmwareupdate
	 * Parameter data 1:  The start byte to write the new data to
	 * Parameter binary data 1:  (max 256 bytes) The binary data to be written (sent as ASCII hex)
	 * Returns: OK[/FAILURE]
	 * 
	 *
	 * @param newFirmwareFile
	 * @throws Exception
	 */
	public void loadflashfirmwareupdate(File newFirmwareFile) throws Exception {
		
		// The start byte to write the new data to
		long flashOffsetStartByte = 0;
		
		long firmwareFileSize = newFirmwareFile.length();

		FileInputStream fis = new FileInputStream(newFirmwareFile);

		// Sends the file as chunks of up to 256 bytes, each with its start offset. A 600-byte file
		// goes out as 256 bytes at 0, 256 bytes at 256 and 88 bytes at 512.
		for (int i = 0 ; i < firmwareFileSize ; ) {
			StringBuffer tempHexBuffer = new StringBuffer();
			int j = 0;
			for (j = 0 ; j < 256 && i < firmwareFileSize ; j++, i++) {  // Send 256 bytes at a time
				int v = fis.read();
				if (v == -1) {
					continue;
				}
				// Each byte becomes two lower-case hex digits, so 10 is sent as "0a".
				if (v < 16) tempHexBuffer.append("0");  // Need to pad output if byte is less than 16
				tempHexBuffer.append(Integer.toHexString(v));
			}
			String cmd = flashOffsetStartByte + "\r\n" + tempHexBuffer + "\r\n";
			
			System.out.println("Would send command data " + cmd);
			
			// commandGeneral has already retried by this point. The stream is closed before the
			// failure is passed on.
			try {
				commandGeneral("loadflashfirmwareupdate", cmd, 0);  // Send command
			} catch (Exception e) {
				fis.close();
				throw e;
			}
			
			// j counts the bytes in this chunk, which moves the offset to the next chunk.
			flashOffsetStartByte += j;
		}
		fis.close();
	}


	/**
	 * CRC-32 over every byte of the file, fed one byte at a time.
	 */
	private long getFileChecksum(File fileToChecksum) throws Exception {
		CRC32 cksum = new CRC32();
		FileInputStream fis = new FileInputStream(fileToChecksum);
		int r;
		while ((r = fis.read()) >= 0) {
			cksum.update(r);
		}
		fis.close();
		return cksum.getValue();
	}

	/* Ask the USBD to validate the loaded firmware image against its checksum and size */
	public void validatenewfirmwareimage(File newFirmwareFile) throws Exception {
		// Compute firmware checksum
		long fileChecksum = getFileChecksum(newFirmwareFile);
		System.out.println("Calculated checksum of " + newFirmwareFile + " to be " + fileChecksum);
		// Sends the whole file's CRC-32 and its length in bytes, the same pair updateFirmware
		// sends.
		String data = fileChecksum + "\r\n" + newFirmwareFile.length() + "\r\n";
		commandGeneral("validatenewfirmwareimage", data, 0);  // Commit data and receive confirmation 
	}
	
	/**
	 * Update the firmware
	 */
	public void updateFirmware(File newFirmwareFile) throws Exception {
		// Compute firmware checksum
		long fileChecksum = getFileChecksum(newFirmwareFile);
		String data = fileChecksum + "\r\n"
				+ newFirmwareFile.length() + "\r\n";
		commandGeneral("updatefirmware", data, 0);  // Commit data and receive confirmation 
		// Waits 4 s after the confirmation before the device is used again.
		Thread.sleep(4000);  // Sleep a few seconds to let the usbd reset
	}


	public void resetButtonPressCount() throws Exception {
		commandVoid("resetbuttonpresscount");
	}

	public int getButtonPressCount() throws Exception {
		String count = commandChecked("getbuttonpresscount");
		return Integer.parseInt(count); 
	}

	public boolean isAuditory() throws Exception {
		// Makes the same query as getSessionTypes and looks for an exact, untrimmed
		// "tova-auditory".
		String types[] = commandChecked("sessiontypes").split(",");
		for (String type : types) {
			if (type.equals("tova-auditory")) {
				return true;
			}
		}
		return false;
	}

}
