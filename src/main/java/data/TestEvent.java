package data;

/**
 * One event of a test, at a time in microseconds.
 */
public class TestEvent {
	/**
	 * Microseconds, unlike the millisecond press times of Response.
	 */
	private long time;
	private EventType event;

	TestEvent() { }

	public TestEvent(long time, EventType event) {
		this.time = time;
		this.event = event;
	}

	public long getTime() { return time; }
	public EventType getEvent() { return event; }
}
