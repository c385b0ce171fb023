package ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A form: each row a label on the left and its component on the right.
 */
public class LabelledPanel extends JPanel {
	private int rows;

	public LabelledPanel() {
		super(new GridBagLayout());
	}

	@Override
	public Component add(String label, Component comp) {
		// Goes through add(Component, Object) with the label as the constraint, so both forms
		// build the same row.
		add(comp, new JLabel(label, SwingConstants.TRAILING));
		return comp;
	}

	/** Added with a JLabel as constraint, the component gets a row under that label. */
	@Override
	public void add(Component comp, Object constraints) {
		if (!(constraints instanceof JLabel)) {
			super.add(comp, constraints);
			return;
		}
		JLabel label = (JLabel)constraints;
		GridBagConstraints c = new GridBagConstraints();
		// rows counts labelled rows only; components added with other constraints do not move it
		// on.
		c.gridy = rows++;
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.FIRST_LINE_END;
		label.setLabelFor(comp);
		add(label, c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_START;
		add(comp, c);
		// Revalidates so that rows added after the panel is shown are laid out.
		revalidate();
	}
}
