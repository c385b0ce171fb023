package ui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Message object for JOptionPane that wraps long text to a narrow column instead of one wide
 * line.
 */
public class NarrowOptionMessage {
	/**
	 * Wrap width in columns of the label font.
	 */
	private static final int COLUMNS = 30;

	public static Object get(String message) {
		JTextArea ta = new JTextArea(message);
		ta.setColumns(COLUMNS);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		ta.setEditable(false);
		// Not opaque, so the dialog's background shows through, as it would for a label.
		ta.setOpaque(false);
		ta.setFont(UIManager.getFont("Label.font"));
		// Giving the area its width first lets its preferred height count the wrapped lines.
		ta.setSize(ta.getPreferredSize().width, 1);
		return ta;
	}
}
