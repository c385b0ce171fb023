package util;

/**
 * Marks user-visible text for translation; there is only the English text.
 */
public class I18N {
	/**
	 * Returns the text unchanged; the calls only mark strings for translation.
	 */
	public static String __(String text) {
		return text;
	}
}
