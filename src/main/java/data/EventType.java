package data;

/**
 * A stored kind of test event; one row per TovaEvent.
 */
public class EventType {
	private Long id;
	private String code;
	private String description;

	EventType() { }

	public EventType(TovaEvent event) {
		code = event.getCode();
		description = event.getDescription();
	}

	public String getCode() { return code; }
	public String getDescription() { return description; }

	/**
	 * Equal to another EventType or to a TovaEvent with the same code.
	 */
	@Override
	public boolean equals(Object other) {
		// A TovaEvent with the same code also counts as equal, so an enum value can be found among
		// the stored types by code.
		if (other instanceof TovaEvent)
			return code.equals(((TovaEvent)other).getCode());
		if (other instanceof EventType)
			return code.equals(((EventType)other).getCode());
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the code alone, so equal types and events land in the same bucket.
		return code.hashCode();
	}

	@Override
	public String toString() {
		return code;
	}
}
