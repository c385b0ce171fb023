/*
 * Holds one test session's settings, its recorded event stream and the per-stimulus responses
 * derived from it, and converts between the two forms. Timing settings are multiplied by 1000 to
 * reach the event-time unit, which the drift log reports as µs. setEvents stores events and drops
 * the cached responses, getResponses rebuilds them lazily, and setResponses goes the other way by
 * building an event stream. Building events needs the shared static event types, so loadEventTypes
 * or setEventTypes must run first.
 */
package data;

import db.Transactional;
import db.TransactionalAspect;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class TestInfo extends SessionInfo {
	static Logger logger =  Logger.getLogger(TestInfo.class);
	public static short AUDITORY = 0;
	public static short VISUAL = 1;
	public static short AV = 2;

    private String tester;
    private String serial;
    private String version;
    private int format;
    private int isi = SessionSettings.DEFAULT_ISI_TIME;
    private int onTime = SessionSettings.DEFAULT_ON_TIME;
    private int offTime = SessionSettings.DEFAULT_OFF_TIME;
    private short testType;
    private String comments;
    private List<Medication> medications = new ArrayList<Medication>();
    private List<TestEvent> events;
    private List<String> errors = new ArrayList<String>();
    private List<Integer> calibrationTimes = new ArrayList<Integer>();
    
    public void setCalibrationTimes(List<Integer> calibrationTimes) { this.calibrationTimes = calibrationTimes; }
    public List<Integer> getCalibrationTimes() { return calibrationTimes; }
    /**
     * Integer mean of the calibration times; a zero sum returns 0 at once, so an empty list never
     * divides by zero. Example: [10, 15] sums to 25 and gives 12.
     */
    public long getCalibrationTime() {
        int time = 0;
        for(int t : getCalibrationTimes()) time += t;
        return time == 0 ? 0 : time/getCalibrationTimes().size();
    }
    public void setComments(String comments) { this.comments = comments; }
    public String getComments() { return comments; }
    public void setErrors(List<String> errors) { this.errors = errors; }
    public List<String> getErrors() { return errors; }
    public void setFormat(int format) { this.format = format; }
    public int getFormat() { return format; }
    public void setIsi(int isi) { this.isi = isi; }
    public int getIsi() { return isi; }
    public void setMedications(List<Medication> medications) { this.medications = medications; }
    public List<Medication> getMedications() { return medications; }
    public void setOnTime(int onTime) { this.onTime = onTime; }
    public int getOnTime() { return onTime; }
    public void setOffTime(int offTime) { this.offTime = offTime; }
    public int getOffTime() { return offTime; }
    public void setSerial(String serial) { this.serial = serial; }
    public String getSerial() { return serial; }
    public void setTester(String tester) { this.tester = tester; }
    public String getTester() { return tester; }
    public void setVersion(String version) { this.version = version; }
    public String getVersion() { return version; }

    public void setTestType(short type) { testType = type; }
    public short getTestType() { return testType; }
    
    public void setVisual(boolean visual) {
      setTestType(visual ? VISUAL : AUDITORY);
    }
    /**
     * Only VISUAL counts, so an AV test uses the auditory event types in both converters.
     */
    public boolean isVisual() {
      if(getTestType() == VISUAL) {
        return true;
      } else {
        return false;
      }
    }
    
    /**
     * Nulling responses invalidates the cache so the next getResponses recomputes from these
     * events.
     */
    public void setEvents(List<TestEvent> events) {
    	this.events = events;
    	responses = null;
    }
    public List<TestEvent> getEvents() { return events; }
    public boolean tookTest() {
    	List<TestEvent> events = getEvents();
    	if (events != null && events.size() > 0) {
			return true;
    	} else {
    		return false;
    	}
    }
    /**
     * Going through setEvents also clears the cached responses.
     */
    public void setResponses(List<Response> responses) { setEvents(responsesToEvents(responses)); }
    
    /**
     * Linear search by code over the shared types; returns null on no match and needs
     * setEventTypes to have run.
     */
    public static EventType findEvent(String eventCode) {
    	for (EventType e : eventTypes) {
    		if (e.getCode().equals(eventCode)) return e;
    	}
    	return null;
    }

    /**
     * Throws instead of returning null, so no required type is left unresolved.
     */
    private static EventType findEvent(List<EventType> events, TovaEvent t) {
    	for (EventType e : events) {
    		if (e.equals(t)) return e;
    	}
    	throw new RuntimeException("Unknown test event: " + t.getCode() + " - " + t.getDescription());
    }

	@Transactional
	public static void loadEventTypes() {
		setEventTypes(TransactionalAspect.query(EventType.class));
    }

    /**
     * Resolves once, up front, every event kind that responsesToEvents emits.
     */
    public static void setEventTypes(List<EventType> events) {
    	eventTypes = events;
    	start = findEvent(events, TovaEvent.TOVA_START);
    	v_off = findEvent(events, TovaEvent.TOVA_VISUAL_FOCUS);
    	v_target = findEvent(events, TovaEvent.TOVA_VISUAL_TARGET);
    	v_nonTarget = findEvent(events, TovaEvent.TOVA_VISUAL_NONTARGET);
    	a_off = findEvent(events, TovaEvent.TOVA_AUDITORY_OFF);
    	a_target = findEvent(events, TovaEvent.TOVA_AUDITORY_TARGET);
    	a_nonTarget = findEvent(events, TovaEvent.TOVA_AUDITORY_NONTARGET);
    	response = findEvent(events, TovaEvent.TOVA_SWITCH1_DOWN);
    	error = findEvent(events, TovaEvent.TOVA_ERROR);
    	interrupt = findEvent(events, TovaEvent.TOVA_STOP);
    }
    /**
     * Static, so shared by every instance and replaced only through setEventTypes.
     */
    private static List<EventType> eventTypes;
    private static EventType start, v_off, v_target, v_nonTarget, a_off, a_target, a_nonTarget, response, error, interrupt;
    
    // Converters between events and responses
    
    private List<Response> responses = null;
    /**
     * Built on first call from getEvents, which must be non-null by then.
     */
    public List<Response> getResponses() {
    	if (responses == null) {
    		responses = eventsToResponses(getEvents());
    	}
    	return responses;
    }

    /**
     * Cuts the event stream into one Response per inter-stimulus interval. Times are relative to
     * the first start event, or 0 without one; time holds the current stimulus onset, starting at
     * onTime plus the calibration average and re-synced to each actual stimulus. Empty input gives
     * an empty list; otherwise the last window is appended after the loop.
     */
    public List<Response> eventsToResponses(List<TestEvent> events) {
        List<Response> responses = new ArrayList<Response>();
        if (events.isEmpty()) return responses;
        // Find start time
        long startEventTime = 0;
        {
        	Iterator<TestEvent> it = events.iterator();
        	while (it.hasNext()) {
        		TestEvent e = it.next();
        		if (e.getEvent().equals(TovaEvent.TOVA_START)) {
        			startEventTime = e.getTime();
        			break;
        		}
        	}
        }
        
        Iterator<TestEvent> it = events.iterator();
        long isiTime = getIsi() * 1000L;
        long onTime = getOnTime() * 1000L;
        long time = onTime + getCalibrationTime();
        int isi = 0;
        boolean interrupt = false, error = false;
        TovaEvent target = isVisual() ? TovaEvent.TOVA_VISUAL_TARGET : TovaEvent.TOVA_AUDITORY_TARGET,
        			nontarget = isVisual() ? TovaEvent.TOVA_VISUAL_NONTARGET : TovaEvent.TOVA_AUDITORY_NONTARGET;
        List<Integer> times = new ArrayList<Integer>();
        long drift = 0;
        int count = 0;
        while (it.hasNext()) {
            TestEvent e = it.next();
            long eventTime = e.getTime()-startEventTime;
            // Events before the start event are skipped.
            if (eventTime < 0) continue;
            // The window ends at onset plus isi minus onTime. Example: isi 2000 and on 500 give
            // 2,000,000 and 500,000, so with time at 500,000 an event at 2,000,000 closes it and
            // moves time to 2,500,000.
            if (eventTime >= (time + (isiTime - onTime))) {
                responses.add(new Response(interrupt, error, times));

                error = false; interrupt = false;
                times = new ArrayList<Integer>();
                isi++;
                time += isiTime;
            }
            EventType t = e.getEvent();
            if (t.equals(target) || t.equals(nontarget)) {
            	// Drift is how far actual onsets fall from expected ones; it feeds only the debug
            	// average.
            	drift += eventTime - time;
            	count++;
            	time = eventTime;
            } else if (t.equals(TovaEvent.TOVA_SWITCH1_DOWN)) {
                // Reaction time from onset, divided back to settings units: a press at 900,000
                // with onset 500,000 records 400.
                times.add((int)((eventTime-time)/1000L));
            } else if (t.equals(TovaEvent.TOVA_STOP)) {
                interrupt = true;
            } else if (t.equals(TovaEvent.TOVA_ERROR)) {
                error = true;
            }
        }
        responses.add(new Response(interrupt, error, times));
        if (count > 0) logger.debug(" Avg response drift: "+(drift/count)+"Â\u00B5s over "+count+" responses.");
        return responses;
    }
    
    /**
     * Keeps a time inside one interval, [0, isi-1]: clamp(-5, 100) is 0 and clamp(150, 100) is 99.
     */
    private static long clamp(long time, long isi) {
    	return Math.min(Math.max(time,0),isi-1);
    }
    
    /**
     * Per response, emits a stimulus at onTime (target or not per the test pattern), an off event
     * at offTime, each press at onTime plus its reaction time, and error or interrupt marks at the
     * interval's last unit.
     */
    public List<TestEvent> responsesToEvents(List<Response> responses) {
    	TestPattern pattern = TestPattern.getForTest(this);
        long isi = getIsi() * 1000L;
        long onTime = getOnTime() * 1000L;
        long offTime = getOffTime() * 1000L;
        long time = 0;
        EventType off = isVisual() ? v_off : a_off;
        EventType target = isVisual() ? v_target : a_target;
        EventType nonTarget = isVisual() ? v_nonTarget : a_nonTarget;
        List<TestEvent> testEvents = new ArrayList<TestEvent>(responses.size()+2*pattern.size()+2); 
        testEvents.add(new TestEvent(time, start));
        testEvents.add(new TestEvent(time, off));
        for (int i = 0; i < responses.size(); i++) {
        	testEvents.add(new TestEvent(time+onTime, pattern.isTarget(i) ? target : nonTarget));
        	testEvents.add(new TestEvent(time+offTime, off));
        	Response r = responses.get(i);
        	for (int responseTime : r.getTime()) {
        		// With isi 2,000,000 and onTime 500,000, a reaction of 1800 clamps to 1,999,999,
        		// staying in its own interval.
        		testEvents.add(new TestEvent(time+clamp(onTime+(responseTime*1000L),isi), response));
        	}
        	if (r.isError()) {
        		// isi-1 keeps the flag inside this response's window when read back.
        		testEvents.add(new TestEvent(time+isi-1, error));
        	}
        	if (r.isInterrupt()) {
        		testEvents.add(new TestEvent(time+isi-1, interrupt));
        	}
        	time += isi;
        }
        return testEvents;
    }

    // Classifies each response, also marking post-commission responses
    public List<EnumSet<Response.Type>> getTypes(int anticipatoryTime) {
    	// isi is the stimulus index into the pattern; the iterator decides post-commission status
    	// for the response it just returned.
    	TestPattern pattern = TestPattern.getForTest(this);
        List<EnumSet<Response.Type>> errs = new ArrayList<EnumSet<Response.Type>>();
        PostCommissionIterator responses = new PostCommissionIterator(getResponses().iterator(), pattern, anticipatoryTime);
        int isi = 0;
        while (responses.hasNext()) {
            Response r = responses.next();
            EnumSet<Response.Type> e = r.errors(anticipatoryTime, pattern.isTarget(isi));
            if(responses.isPostCommission())
            	e.add(Response.Type.POSTCOMMISSION);
            errs.add(e);
            isi++;
        }
        return errs;
    }
}
