/*
 * An action that disposes the window given at construction; the frames above use it for their
 * Close and Cancel buttons.
 */
package ui;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Closes a window.
 */
public class DisposeAction extends AbstractAction {
	private final Window window;

	public DisposeAction(Window window, String name) {
		super(name);
		this.window = window;
	}

	public void actionPerformed(ActionEvent e) {
		window.dispose();
	}
}
