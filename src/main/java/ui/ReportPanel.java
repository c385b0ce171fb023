package ui;

import com.qoppa.pdf.PDFException;
import com.qoppa.pdfViewer.PDFToolbar;
import com.qoppa.pdfViewer.PDFViewerBean;

import data.Prefs;
import data.TestInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.xml.transform.TransformerConfigurationException;

import reports.TovaPDFReport;

/**
 * The panel for the Report tab
 */
public class ReportPanel extends JPanel {
	
	// save report function requires JFileChooser instance
	private final JFileChooser filechooser = new JFileChooser();
	
	// test information for the report to show
	private Collection<TestInfo> tests;
	
	// report generator. Might be for a single session or for multiple sessions.
	// Either way, it turns a Collection<TestInfo> into a PDF document
	private TovaPDFReport report;
	
	// The pages of the report. The set of those enabled in the Preferences page when
	// this panel was created
	private EnumSet<Prefs.Page> pages;
	
	// shown while the report is loading; it's then replaced by the bean
	private final Box loadingPanel = Box.createVerticalBox();
	/**
	 * The viewer bean is created once and reused across refreshes, so refresh only swaps it out of
	 * the layout and reloads its document.
	 */
	private final PDFViewerBean bean = new PDFViewerBean();
	
	// set the pages included in the report. Reports generated afterwards by this
	// panel use this set
	public void setPages(EnumSet<Prefs.Page> pages) {
		this.pages = pages;
	}
	
	static {
		// A placeholder key is set once per class load, before any bean is created; it is shown as
		// is and left unexplained.
		PDFViewerBean.setKey("YOUR_PDF_VIEWER_KEY");
	}

	/**
	 * Create a new panel to show a report for an individual session
	 * @param test test information, including subject and session info
	 */
	public ReportPanel(TestInfo test) {
		this(Arrays.asList(new TestInfo[] { test }), "report.xsl");
	}

	/**
	 * Create a panel to show a report for multiple sessions
	 * @param tests a collection of tests
	 */
	public ReportPanel(Collection<TestInfo> tests) {
		this(tests, "compare.xsl");
	}
	
	/**
	 * Create a new report panel. report.xsl gives a report about a single test,
	 * compare.xsl gives a comparison between multiple tests.
	 * @param tests the tests for which to generate the report
	 * @param reportXSL the report description
	 */
	private ReportPanel(Collection<TestInfo> tests, String reportXSL) {
		setLayout(new BorderLayout());
		
		/*
		 * show a "Loading" message with a progress bar for indeterminate tasks
		 */
		loadingPanel.add(Box.createVerticalGlue());
		
		JLabel l = new JLabel("Loading Test Info");
		l.setAlignmentX(0.5f);
		loadingPanel.add(l);
		loadingPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		
		Box p = Box.createHorizontalBox();
		p.add(Box.createHorizontalGlue());

		JProgressBar progress = new JProgressBar(0, 100);
		progress.setIndeterminate(true);
		
		p.add(progress);
		p.add(Box.createHorizontalGlue());
		loadingPanel.add(p);
		loadingPanel.add(Box.createVerticalGlue());
		
		setPages(Prefs.getPrefs().getPages());
		initReportPanel(tests, reportXSL);
		
		final PDFToolbar pdft = bean.getToolbar();
		pdft.getjbOpen().setVisible(false);
		
		/*
		 * add a overload of the save action in the toolbar, to save
		 * the entire report, not just the left panel
		 */
		JButton saveButton = new JButton(new AbstractAction("", new ImageIcon(ReportPanel.class.getResource("SaveIcon.png"))) {
			public void actionPerformed(ActionEvent ev) {
				saveReport();
			}
		});
		/* explicitly set the buttons characteristics */
		saveButton.setToolTipText("Save");
		saveButton.setRolloverEnabled(true);
		saveButton.setFocusPainted(false);
		saveButton.setRequestFocusEnabled(false);
		saveButton.setFocusable(false);
		
		Dimension saveButtonDimension = new Dimension(38, 30);
		saveButton.setMinimumSize(saveButtonDimension);
		saveButton.setPreferredSize(saveButtonDimension);
		saveButton.setMaximumSize(saveButtonDimension);
		
		pdft.add(saveButton, 0);
		
		add(pdft, BorderLayout.PAGE_START);
	}
	
	/**
	 * Internal report init
	 */
	private void initReportPanel(Collection<TestInfo> tests, String reportXSL) {
		this.tests = tests;
		add(loadingPanel, BorderLayout.CENTER);
		try {
			report = new TovaPDFReport(reportXSL);
			// If the transformer fails to configure, report stays null (or keeps the previous one
			// on refresh) and the generator thread below throws; that error is shown through the
			// thread's own ExceptionDialog, and the closed pipe lets the viewer thread go on.
			report.setPages(pages);
		} catch (TransformerConfigurationException e) {
			new ExceptionDialog(e);
		}

		// The generator writes into out and the viewer reads from in on another thread. A pipe
		// used by a single thread for both ends can block for good once its buffer fills, so the
		// two ends run on separate threads.
		final PipedInputStream in = new PipedInputStream();
		final PipedOutputStream out = new PipedOutputStream();
		try {
			out.connect(in);
		} catch (IOException ioe) {
			new ExceptionDialog(ioe); /* should not occur */
		}
		
		/*
		 * PDF report generator writes to an OutputStream
		 */
		new Thread() {
			public void run() {
				try {
					// This call blocks until the viewer thread has read the piped data.
					report.generatePDF(tests, out);
				} catch (Exception e) {
					new ExceptionDialog(e);
				} finally {
					// Closing the write end ends the viewer's read, whether or not a report was
					// written.
					try {
						out.close();
					} catch (IOException e) {
						new ExceptionDialog(e);
					}
				}
			}
		}.start();
		
		/*
		 * PDF renderer bean accepts PDF from an InputStream
		 */
		new Thread() {
			public void run() {

				// Clear any document left over from an earlier load before reading the new stream.
				bean.clearDocument();
				try {
					bean.loadPDF(in);
				} catch (PDFException e) {
					new ExceptionDialog(e);
				}
				
				// Swing components are changed here from a worker thread, not from the event
				// dispatch thread.
				remove(loadingPanel);
				ReportPanel.this.add(bean, BorderLayout.CENTER);
				bean.setSplitVisible(true, true);
				
				/*
				 * add controls to report under-file when viewing an
				 * individual test
				 */
				Component c = bean.getSplitPane().getLeftComponent();
				// The configure controls are added only for a single-test report, and only when
				// the viewer's left pane is a tabbed pane.
				if (tests.size() == 1 && c instanceof JTabbedPane) {
					
					// A one-element array lets toArray return the existing array, so index 0 is
					// the only test.
					final TestInfo[] t = new TestInfo[1];

					JPanel p = new JPanel(new BorderLayout());
					p.add(c, BorderLayout.NORTH);
					p.add(new ConfigureReportPanel(tests.toArray(t)[0], ReportPanel.this), BorderLayout.SOUTH);
					
					ReportPanel.this.bean.getSplitPane().setLeftComponent(p);
				}
				
				// 0.23 puts about a quarter of the split width to the left pane.
				bean.getSplitPane().setDividerLocation(0.23);
				
				ReportPanel.this.validate();
				
				// The zoom mode is set last, after validate, once the bean is in the layout.
				bean.setZoomMode(1);
			}
		}.start();
	}
	
	/**
	 * handle the save all action
	 */
	private void saveReport() {
		int result = filechooser.showSaveDialog(null);
		if (result != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File file = filechooser.getSelectedFile();
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			// The format is chosen by extension, ignoring case: .rtf, then .txt, and any other
			// name gets a PDF.
			if (file.getName().toLowerCase().endsWith(".rtf")) {
				report.generateRTF(tests, out);
			} else if (file.getName().toLowerCase().endsWith(".txt")) {
				report.generateTXT(tests, out);
			} else {
				report.generatePDF(tests, out);
			}
		} catch (Exception e) {
			new ExceptionDialog(e);
		}
	}
	
	/**
	 * Update the contents of this panel. This is called on ReportPanels created
	 * to show a report for a single test when the contents of that test have changed
	 */
	public void refresh(TestInfo test) {
		// The loading panel is shown again in CENTER while the new report loads; the page set kept
		// by setPages is reused.
		remove(bean);
		initReportPanel(Arrays.asList(new TestInfo[] { test }), "report.xsl");
	}
}
