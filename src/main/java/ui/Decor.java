package ui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * The coloured strip down the side of the main window.
 */
public class Decor extends JPanel {
	public Decor() {
		setBackground(new Color(0x33, 0x66, 0x99));
		// A height of 0 leaves the height to the layout.
		setPreferredSize(new Dimension(16, 0));
	}
}
