package data;

/**
 * The kinds of event the test device records. The device is sent the codes in this order and
 * refers to them by position.
 */
public enum TovaEvent {
	/**
	 * The device refers to these by position, so reorder or insert none; add new ones at the end.
	 * Stored EventType rows match by code, so keep codes unchanged.
	 */
	TOVA_START("start", "Test start"),
	TOVA_VISUAL_FOCUS("vfocus", "Visual focus point"),
	TOVA_VISUAL_TARGET("vtarget", "Visual target"),
	TOVA_VISUAL_NONTARGET("vnontarget", "Visual nontarget"),
	TOVA_AUDITORY_OFF("aoff", "Auditory tone off"),
	TOVA_AUDITORY_TARGET("atarget", "Auditory target"),
	TOVA_AUDITORY_NONTARGET("anontarget", "Auditory nontarget"),
	TOVA_SWITCH1_DOWN("switch1down", "Microswitch pressed"),
	TOVA_ERROR("error", "Hardware error"),
	TOVA_STOP("stop", "Test stopped"),
	TOVA_COUNT_THREE("three", "Countdown three"),
	TOVA_COUNT_TWO("two", "Countdown two"),
	TOVA_COUNT_ONE("one", "Countdown one");

	private final String code;
	private final String description;

	TovaEvent(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
