/*
 * Stand-in for the commercial PDF viewer's toolbar (com.qoppa.pdfViewer.PDFToolbar), which no
 * registry serves: a tool bar holding the viewer's Open button.
 */
package com.qoppa.pdfViewer;

import javax.swing.JButton;
import javax.swing.JToolBar;

public class PDFToolbar extends JToolBar {
	private final JButton jbOpen = new JButton("Open");

	public PDFToolbar() {
		setFloatable(false);
		add(jbOpen);
	}

	public JButton getjbOpen() {
		return jbOpen;
	}
}
