/*
 * Configures log4j from the classpath properties file, then opens the subjects window on the Swing
 * event thread.
 */
package ui;

import javax.swing.SwingUtilities;

import org.apache.log4j.PropertyConfigurator;

/**
 * Starts the desktop program.
 */
public class UI {
	public static void main(String[] args) {
		PropertyConfigurator.configure(UI.class.getResource("/log4j.properties"));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new SubjectsFrame();
			}
		});
	}
}
