package ui;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens a window of the given class, or brings the one already open to the front.
 */
public class SingletonFrame extends AbstractAction {
	/**
	 * Any Window subclass with a public no-argument constructor; it is built by reflection.
	 */
	private final Class<? extends Window> frameClass;
	private Window frame;

	public SingletonFrame(String name, Class<? extends Window> frameClass) {
		super(name);
		this.frameClass = frameClass;
	}

	public void actionPerformed(ActionEvent e) {
		// Closing a window with DISPOSE_ON_CLOSE makes it undisplayable, so the next action builds
		// a fresh one.
		if (frame != null && frame.isDisplayable()) {
			frame.toFront();
			return;
		}
		try {
			// If construction throws, frame keeps its old value and the next action tries again.
			frame = frameClass.getConstructor().newInstance();
		} catch (Exception ex) {
			new ExceptionDialog(ex, "Could not open " + getValue(NAME));
		}
	}
}
