/*
 * Stand-in for the FTDI D2XX Java driver (not served by any registry): a device handle. Behind it
 * sits an in-process simulation of the USB test device that answers the line protocol usbd.USBD
 * speaks. There is one device, kept for the life of the process, so its state survives open/close
 * and new USBD objects. A started session runs its schedule in about three seconds of real time.
 */
package com.ftdichip.ftd2xx;

import data.TovaEvent;

import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

public class Device {
	/** Real time a started session takes, whatever the length of its schedule. */
	private static final long RUN_MS = 3000;
	/** Delay of the simulated subject's presses (after a wait or calibration starts, or after a target when fake responses are on): ms of real time, µs of session time. */
	private static final long FAKE_PRESS_MS = 400;
	private static final long FAKE_PRESS_US = FAKE_PRESS_MS * 1000;
	/** Refresh period of the simulated screen that calibration measures. */
	private static final long REFRESH_US = 16667;
	private static final int FLASH_SIZE = 256 * 1024;
	private static final int MAX_ORDER = 4095;

	/** Commands followed by data lines (then a CRC line), with the number of data lines. */
	private static final Map<String, Integer> DATA_LINES = new HashMap<String, Integer>();
	static {
		DATA_LINES.put("newsession", 4);
		DATA_LINES.put("newpracticesession", 4);
		DATA_LINES.put("setvolume", 1);
		DATA_LINES.put("screen", 1);
		DATA_LINES.put("startsession", 2);
		DATA_LINES.put("startpractice", 2);
		DATA_LINES.put("setscalingfactor", 2);
		DATA_LINES.put("normalorder", 1);
		DATA_LINES.put("getmessages", 1);
		DATA_LINES.put("acceptmessage", 2);
		DATA_LINES.put("loadflashfirmwareupdate", 2);
		DATA_LINES.put("validatenewfirmwareimage", 2);
		DATA_LINES.put("updatefirmware", 2);
	}

	private static Device attached = new Device();
	/** Plugged in unless the run is started with -Dftd2xx.unplugged=true (as the command-line reports are). */
	private static boolean missing = Boolean.getBoolean("ftd2xx.unplugged");

	static synchronized Device[] attached() {
		return missing ? new Device[0] : new Device[] { attached };
	}

	/** For tests only: the number of test credits the device holds. The program never calls this. */
	public static void setCredits(int credits) {
		synchronized (attached) {
			attached.credits = credits;
		}
	}

	/** For tests only: unplug (true) or plug in (false) the device. */
	public static synchronized void setMissing(boolean isMissing) {
		missing = isMissing;
	}

	/** For tests only: the next reply that carries a checksum carries a wrong one. */
	public static void corruptNextCRC() {
		synchronized (attached) {
			attached.corruptCRC = true;
		}
	}

	/** For tests only: press the microswitch. */
	public static void pressButton() {
		synchronized (attached) {
			attached.update();
			attached.press(true);
		}
	}

	/** For tests only: replace the device by a new one as it leaves the factory, and plug it in. */
	public static synchronized void factoryReset() {
		attached = new Device();
		missing = false;
	}

	/** A command the device refuses; answered with "Error: " and the message. */
	private static class Refused extends Exception {
		Refused(String message) {
			super(message);
		}
	}

	// The driver side
	private final DeviceDescriptor descriptor = new DeviceDescriptor("FTDI", "FTSIM001", "USB Test Device");
	private final Port port = new Port(this);
	private boolean open = false;
	private final StringBuilder input = new StringBuilder();
	private final ArrayDeque<Character> output = new ArrayDeque<Character>();
	private boolean corruptCRC = false;

	// The line protocol: a command waiting for its data lines and CRC line
	private String command = null;
	private final List<String> data = new ArrayList<String>();

	// The device
	private final String serial = "1000001";
	private int credits = 0;
	private int firmwareMinor = 0;
	private int volume = 5;
	private String screen = "blank";
	private int horizontalScale = 100, verticalScale = 100;
	private boolean mux, vmux, amux;
	private String tone = "none";
	private boolean fakeResponses = false;
	private long waitStart = -1;      // real ms the wait for a press began, -1 when not waiting
	private int pressCount = 0;
	private long calibrationStart = -1;  // real ms calibration began, -1 when not calibrating
	private String calibration = null;   // measured times, seconds
	// The held session: the four lines it was sent, and each event's time (µs from the start) and code index
	private String[] session = null;
	private boolean practice;
	private long[] at;
	private int[] index;
	private long length;
	private int switchIndex, stopIndex;
	private final List<Integer> targets = new ArrayList<Integer>(), nontargets = new ArrayList<Integer>();
	// Its run
	private String startLine = "";
	private boolean credited = false;
	private long runStart = -1;   // real ms, -1 before the run
	private long pausedAt = -1;   // real ms, -1 unless paused
	private long endedAt = -1;    // session µs the run ended at, -1 while it runs
	private boolean interrupted;
	private boolean runFake;
	private final List<Long> presses = new ArrayList<Long>();  // session µs
	private String practiceResult = null;
	// Credit orders: "tag message" lines
	private final List<String> messages = new ArrayList<String>();
	// Firmware update space
	private byte[] image = new byte[0];
	private boolean imageValid = false;
	private long imageCRC;

	public synchronized void open() throws FTD2xxException {
		open = true;
		port.defaults();
	}

	public synchronized void close() throws FTD2xxException {
		open = false;
	}

	synchronized void checkOpen() throws FTD2xxException {
		if (!open) {
			throw new FTD2xxException("Device not open");
		}
	}

	/**
	 * This stub ignores both sizes. The FTDI driver sets its USB transfer sizes from them.
	 */
	public synchronized void setUSBParameters(int receiveSize, int transmitSize) throws FTD2xxException {
		checkOpen();
	}

	/** Bytes written reach the device at once, so there is nothing waiting to go out. */
	public synchronized void purgeTransmitBuffer() throws FTD2xxException {
		checkOpen();
	}

	public synchronized void purgeReceiveBuffer() throws FTD2xxException {
		checkOpen();
		output.clear();
	}

	public Port getPort() {
		return port;
	}

	/**
	 * This stub always gives 0, because writes reach the simulated device at once. The FTDI driver
	 * reports the bytes still waiting to be sent.
	 */
	public synchronized int getTransmitQueueStatus() throws FTD2xxException {
		checkOpen();
		return 0;
	}

	public synchronized int getReceiveQueueStatus() throws FTD2xxException {
		checkOpen();
		return output.size();
	}

	public synchronized int read() throws FTD2xxException {
		checkOpen();
		Character c = output.poll();
		return c == null ? -1 : c;
	}

	/** Sends one byte to the device; a line ends at '\n', and '\r' is dropped. */
	public synchronized void write(int b) throws FTD2xxException {
		checkOpen();
		if (!port.matchesDevice()) {
			return;  // garbled on the line
		}
		if (b == '\n') {
			String line = input.toString();
			input.setLength(0);
			line(line);
		} else if (b != '\r') {
			input.append((char) b);
		}
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			public void write(int b) throws FTD2xxException {
				Device.this.write(b);
			}
		};
	}

	public DeviceDescriptor getDeviceDescriptor() {
		return descriptor;
	}

	public String toString() {
		return "Device " + descriptor.getSerialNumber() + " (" + descriptor.getProductDescription() + ")";
	}

	// The device's side of the protocol

	private void send(String line) {
		for (char c : (line + "\r\n").toCharArray()) {
			output.add(c);
		}
	}

	private void line(String line) {
		update();
		if (command != null) {
			if (data.size() < DATA_LINES.get(command)) {
				data.add(line);
				return;
			}
			String cmd = command;
			command = null;
			// The CRC covers the data as the host computed it: its lines without the last '\n'
			StringBuilder sent = new StringBuilder();
			for (String d : data) {
				sent.append(d).append("\r\n");
			}
			CRC32 crc = new CRC32();
			crc.update(sent.toString().replaceAll("\n$", "").getBytes());
			if (!line.equals(Long.toString(crc.getValue()))) {
				send("Error: data checksum mismatch");
				return;
			}
			answer(cmd, data.toArray(new String[data.size()]));
		} else if (line.isEmpty()) {
			send("OK");
		} else if (DATA_LINES.containsKey(line)) {
			command = line;
			data.clear();
		} else {
			answer(line, null);
		}
	}

	/** Sends the reply lines, their CRC and "OK"; or the error. */
	private void answer(String cmd, String[] args) {
		List<String> reply;
		try {
			reply = execute(cmd, args);
		} catch (Refused e) {
			send("Error: " + e.getMessage());
			return;
		} catch (NumberFormatException e) {
			send("Error: bad number " + e.getMessage());
			return;
		}
		if (!reply.isEmpty()) {
			CRC32 crc = new CRC32();
			for (String s : reply) {
				send(s);
				crc.update((s + "\r\n").getBytes());
			}
			long sum = crc.getValue();
			if (corruptCRC) {
				corruptCRC = false;
				sum++;
			}
			send(Long.toString(sum));
		}
		send("OK");
	}

	private List<String> execute(String cmd, String[] args) throws Refused {
		String[] words = cmd.split(" ");
		String name = words.length == 1 ? cmd : words[0];
		String onOff = words.length == 2 ? words[1] : null;
		if (words.length > 2 || (onOff != null && !onOff.equals("on") && !onOff.equals("off"))
				|| (onOff != null) != Arrays.asList("mux", "vmux", "amux", "fakeresponse").contains(name)) {
			throw new Refused("unknown command");
		}
		boolean on = "on".equals(onOff);
		List<String> reply = new ArrayList<String>();
		switch (name) {
		case "serial":
			reply.add(serial);
			break;
		case "user":
			reply.add("clinical");
			break;
		case "sessiontypes":
			reply.add("tova-visual,tova-auditory");
			break;
		case "version":
			reply.add("usbd, 1." + firmwareMinor + ", 1.0");
			reply.add("micro, 1.0, 1.0");
			break;
		case "credit":
			reply.add(Integer.toString(credits));
			break;
		case "getstatus":
			reply.add("sessionDataState: " + (session == null ? "none" : endedAt >= 0 ? "done" : "ready"));
			reply.add("testCreditState: " + (credited ? "credited" : "none"));
			reply.add("calibrationState: " + (calibration != null ? "calibrated" : calibrationStart >= 0 ? "calibrating" : "none"));
			reply.add("sessionStatus: " + sessionStatus());
			reply.add("microswitchState: " + (waitStart >= 0 ? "waiting" : "none"));
			reply.add("errorStates:");
			reply.add("volume: " + volume);
			reply.add("screen: " + screen);
			reply.add("scalingFactors: " + horizontalScale + ", " + verticalScale);
			List<String> muxes = new ArrayList<String>();
			for (String m : new String[] { mux ? "mux" : null, vmux ? "vmux" : null, amux ? "amux" : null }) {
				if (m != null) {
					muxes.add(m);
				}
			}
			reply.add("muxState:" + (muxes.isEmpty() ? "" : " " + String.join(", ", muxes)));
			reply.add("toneState: " + tone);
			break;
		case "mux":
			mux = on;
			break;
		case "vmux":
			vmux = on;
			break;
		case "amux":
			amux = on;
			break;
		case "fakeresponse":
			fakeResponses = on;
			break;
		case "tonetarget":
			tone = "target";
			break;
		case "tonenontarget":
			tone = "nontarget";
			break;
		case "toneoff":
			tone = "none";
			break;
		case "setvolume":
			volume = number(args[0], 0, 10);
			break;
		case "screen":
			if (args[0].isEmpty()) {
				throw new Refused("no screen named");
			}
			screen = args[0];
			break;
		case "setscalingfactor":
			horizontalScale = number(args[0], 0, 300);
			verticalScale = number(args[1], 0, 300);
			break;
		case "wait":
			waitStart = System.currentTimeMillis();
			break;
		case "resetbuttonpresscount":
			pressCount = 0;
			break;
		case "getbuttonpresscount":
			reply.add(Integer.toString(pressCount));
			break;
		case "startcalibration":
			if (running()) {
				throw new Refused("session running");
			}
			calibrationStart = System.currentTimeMillis();
			calibration = null;
			break;
		case "getcalibration":
			if (calibration == null) {
				throw new Refused("not calibrated");
			}
			reply.add(calibration);
			break;
		case "newsession":
		case "newpracticesession":
			load(name.equals("newpracticesession"), args);
			break;
		case "startsession":
		case "startpractice":
			start(name.equals("startpractice"), args);
			break;
		case "pause":
			if (running() && pausedAt < 0) {
				pausedAt = System.currentTimeMillis();
			}
			break;
		case "resume":
			if (pausedAt >= 0) {
				runStart += System.currentTimeMillis() - pausedAt;
				pausedAt = -1;
			}
			break;
		case "stop":
			stop();
			break;
		case "reset":
			stop();
			fakeResponses = false;
			tone = "none";
			break;
		case "getsession":
			if (session == null) {
				throw new Refused("no session data");
			}
			reply.add("1");
			reply.add(session[1]);
			reply.add(calibration == null ? "0.0" : calibration);
			reply.add(session[2]);
			reply.add(startLine);
			StringBuilder line = new StringBuilder();
			long last = 0;
			for (long[] e : events()) {
				line.append(line.length() > 0 ? ";" : "").append(Float.toString((e[0] - last) / 1e6f)).append(",").append(e[1]);
				last = e[0];
			}
			reply.add(line.toString());
			break;
		case "getpractice":
			if (practiceResult == null) {
				throw new Refused("no practice results");
			}
			reply.add(practiceResult);
			break;
		case "normalorder":
			int count = number(args[0], 1, MAX_ORDER);
			messages.add((messages.size() + 1) + " " + count);
			break;
		case "getmessages":
			int skip = number(args[0], 0, Integer.MAX_VALUE);
			reply.addAll(messages.subList(Math.min(skip, messages.size()), messages.size()));
			break;
		case "acceptmessage":
			number(args[0], 0, Integer.MAX_VALUE);
			number(args[1], Integer.MIN_VALUE, Integer.MAX_VALUE);
			throw new Refused("authorization refused");
		case "getkeyspaceoffsets":
			reply.add(Integer.toString(messages.size()));  // tags the device has used
			reply.add("0");  // authorizations accepted from the server: none ever is
			break;
		case "clearflashfirmwaretempspace":
			image = new byte[0];
			imageValid = false;
			break;
		case "loadflashfirmwareupdate":
			loadImage(number(args[0], 0, FLASH_SIZE), args[1]);
			break;
		case "validatenewfirmwareimage":
			long crc = Long.parseLong(args[0]);
			if (number(args[1], 0, FLASH_SIZE) != image.length || crc != crc(image)) {
				throw new Refused("firmware image does not match its checksum and size");
			}
			imageValid = true;
			imageCRC = crc;
			break;
		case "updatefirmware":
			if (!imageValid || Long.parseLong(args[0]) != imageCRC || number(args[1], 0, FLASH_SIZE) != image.length) {
				throw new Refused("no validated firmware image");
			}
			firmwareMinor++;
			image = new byte[0];
			imageValid = false;
			stop();
			break;
		default:
			throw new Refused("unknown command");
		}
		return reply;
	}

	private static int number(String s, int min, int max) throws Refused {
		int n = Integer.parseInt(s.trim());
		if (n < min || n > max) {
			throw new Refused("out of range: " + n);
		}
		return n;
	}

	private static long crc(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return crc.getValue();
	}

	private void loadImage(int offset, String hex) throws Refused {
		if (hex.length() % 2 != 0 || hex.length() > 512 || offset + hex.length() / 2 > FLASH_SIZE) {
			throw new Refused("bad firmware block");
		}
		if (offset + hex.length() / 2 > image.length) {
			image = Arrays.copyOf(image, offset + hex.length() / 2);
		}
		for (int i = 0; i < hex.length(); i += 2) {
			image[offset + i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
		}
		imageValid = false;
	}

	/** Holds a session: header "1", "subject,session,time,dob,sex", the event codes and the schedule. */
	private void load(boolean isPractice, String[] lines) throws Refused {
		if (running()) {
			throw new Refused("session running");
		}
		if (!lines[0].equals("1") || lines[1].split(",").length != 5) {
			throw new Refused("bad session header");
		}
		List<String> codes = Arrays.asList(lines[2].split(","));
		String[] entries = lines[3].split(";");
		long[] times = new long[entries.length];
		int[] indices = new int[entries.length];
		long time = 0, end = 0;
		for (int i = 0; i < entries.length; i++) {
			String[] pair = entries[i].split(",");
			if (pair.length != 2) {
				throw new Refused("bad schedule entry " + entries[i]);
			}
			time += Math.round(Double.parseDouble(pair[0]) * 1e6);
			times[i] = time;
			indices[i] = number(pair[1], 0, codes.size() - 1);
			end = Math.max(end, time);
		}
		int sw = codes.indexOf(TovaEvent.TOVA_SWITCH1_DOWN.getCode());
		int st = codes.indexOf(TovaEvent.TOVA_STOP.getCode());
		if (sw < 0 || st < 0) {
			throw new Refused("event codes lack the switch or stop code");
		}
		session = lines.clone();
		practice = isPractice;
		at = times;
		index = indices;
		length = end;
		switchIndex = sw;
		stopIndex = st;
		targets.clear();
		nontargets.clear();
		for (TovaEvent e : new TovaEvent[] { TovaEvent.TOVA_VISUAL_TARGET, TovaEvent.TOVA_AUDITORY_TARGET }) {
			targets.add(codes.indexOf(e.getCode()));
		}
		for (TovaEvent e : new TovaEvent[] { TovaEvent.TOVA_VISUAL_NONTARGET, TovaEvent.TOVA_AUDITORY_NONTARGET }) {
			nontargets.add(codes.indexOf(e.getCode()));
		}
		startLine = "";
		credited = false;
		runStart = -1;
		pausedAt = -1;
		endedAt = -1;
		interrupted = false;
		runFake = false;
		presses.clear();
	}

	/** Runs the held session; a test session takes one credit, a practice session none. */
	private void start(boolean isPractice, String[] lines) throws Refused {
		if (session == null) {
			throw new Refused("no session data");
		}
		if (practice != isPractice) {
			throw new Refused(practice ? "a practice session is loaded" : "no practice session loaded");
		}
		if (running()) {
			throw new Refused("session running");
		}
		if (!lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") || lines[1].isEmpty()) {
			throw new Refused("bad start data");
		}
		if (!practice) {
			if (credits <= 0) {
				throw new Refused("no test credits");
			}
			credits--;
			credited = true;
		} else {
			practiceResult = null;
		}
		startLine = lines[0] + "," + lines[1];
		runStart = System.currentTimeMillis();
		pausedAt = -1;
		endedAt = -1;
		interrupted = false;
		runFake = fakeResponses;
		presses.clear();
	}

	private boolean running() {
		return runStart >= 0 && endedAt < 0;
	}

	/** Session time in µs: real time since the start, less pauses, scaled so the run takes RUN_MS. */
	private long sessionTime() {
		if (runStart < 0) {
			return 0;
		}
		if (endedAt >= 0) {
			return endedAt;
		}
		long elapsed = (pausedAt >= 0 ? pausedAt : System.currentTimeMillis()) - runStart;
		return Math.min(length, elapsed * length / RUN_MS);
	}

	private String sessionStatus() {
		if (runStart < 0) {
			return "none";
		}
		if (endedAt >= 0) {
			return "finished";
		}
		long progress = length == 0 ? 100 : sessionTime() * 100 / length;
		return (pausedAt >= 0 ? "paused " : "progress ") + progress;
	}

	/** Brings the state up to the present: ends a run whose time is up, makes the simulated subject's presses. */
	private void update() {
		long now = System.currentTimeMillis();
		if (running() && pausedAt < 0 && now - runStart >= RUN_MS) {
			end(length);
		}
		// The simulated subject at the device answers a wait or a calibration by pressing the switch.
		if ((waitStart >= 0 && now - waitStart >= FAKE_PRESS_MS)
				|| (calibrationStart >= 0 && calibration == null && now - calibrationStart >= FAKE_PRESS_MS)) {
			press(false);
		}
	}

	private void end(long time) {
		endedAt = time;
		if (practice) {
			practiceResult = practiceResult(events());
		}
	}

	/** Ends a run early (its events stop with a stop event), a wait and a calibration. */
	private void stop() {
		if (running()) {
			interrupted = sessionTime() < length;
			end(sessionTime());
		}
		waitStart = -1;
		calibrationStart = -1;
	}

	/**
	 * A press of the microswitch ends a wait, completes a calibration, and during a run is recorded
	 * as a response (the simulated subject's own presses are added to the run by events()).
	 */
	private void press(boolean recordInRun) {
		pressCount++;
		waitStart = -1;
		if (calibrationStart >= 0 && calibration == null) {
			// The press sets off four flashes 0.105 s apart; the simulated screen shows each at its
			// next refresh, and that delay is the measured latency.
			StringBuilder times = new StringBuilder();
			long t = System.nanoTime() / 1000;
			for (int i = 0; i < 4; i++, t += 105000) {
				times.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "%.6f", (REFRESH_US - t % REFRESH_US) / 1e6));
			}
			calibration = times.toString();
			calibrationStart = -1;
		}
		if (recordInRun && running() && pausedAt < 0) {
			presses.add(sessionTime());
		}
	}

	/** The run's events so far as {µs from the start, code index}: the schedule, with the presses in time order. */
	private List<long[]> events() {
		long end = sessionTime();
		List<Long> all = new ArrayList<Long>(presses);
		if (runFake) {
			for (int i = 0; i < at.length; i++) {
				if (targets.contains(index[i])) {
					all.add(at[i] + FAKE_PRESS_US);
				}
			}
		}
		Collections.sort(all);
		List<long[]> events = new ArrayList<long[]>();
		int p = 0;
		for (int i = 0; runStart >= 0 && i < at.length && at[i] <= end; i++) {
			for (; p < all.size() && all.get(p) < at[i]; p++) {
				events.add(new long[] { all.get(p), switchIndex });
			}
			// The schedule's closing stop only ends the run; a stop is recorded when the run is cut short.
			if (index[i] != stopIndex) {
				events.add(new long[] { at[i], index[i] });
			}
		}
		for (; p < all.size() && all.get(p) <= end; p++) {
			events.add(new long[] { all.get(p), switchIndex });
		}
		if (interrupted) {
			events.add(new long[] { end, stopIndex });
		}
		return events;
	}

	/** Practice summary as "label,value" entries joined by ';'. */
	private String practiceResult(List<long[]> events) {
		int stimuli = 0, targetCount = 0, correct = 0, commissions = 0, pressTotal = 0;
		long responseTime = 0, stimulusAt = 0;
		boolean target = false, answered = true;
		for (long[] e : events) {
			int i = (int) e[1];
			if (targets.contains(i) || nontargets.contains(i)) {
				stimuli++;
				target = targets.contains(i);
				if (target) {
					targetCount++;
				}
				answered = false;
				stimulusAt = e[0];
			} else if (i == switchIndex) {
				pressTotal++;
				if (!answered) {
					answered = true;
					if (target) {
						correct++;
						responseTime += e[0] - stimulusAt;
					} else {
						commissions++;
					}
				}
			}
		}
		return "Stimuli," + stimuli
				+ ";Targets," + targetCount
				+ ";Correct responses," + correct
				+ ";Omissions," + (targetCount - correct)
				+ ";Commissions," + commissions
				+ ";Mean response time (ms)," + (correct == 0 ? 0 : responseTime / correct / 1000)
				+ ";Presses," + pressTotal;
	}
}
