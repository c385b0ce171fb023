/*
 * A mouse listener that fires an action on the second click of a double click, passing the clicked
 * component as the source.
 */
package ui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;

/**
 * Runs an action on a double click.
 */
public class DoubleClickAdapter extends MouseAdapter {
	private final Action action;

	public DoubleClickAdapter(Action action) {
		this.action = action;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Only a click count of exactly 2 fires, so a triple click runs the action once, and a
		// disabled action never runs.
		if (e.getClickCount() == 2 && action.isEnabled())
			action.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, null));
	}
}
