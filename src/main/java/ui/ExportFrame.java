package ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueHolder;

import data.TestInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import reports.AnalysisXMLReader;
import reports.Report;
import reports.Spreadsheet;

/**
 * Frame for selecting options for the export.
 */
@SuppressWarnings("serial")
public class ExportFrame extends JFrame
{

	/**
	 * Create a frame to export a single test.
	 * @param testInfo Test to export.
	 */
	public ExportFrame(TestInfo testInfo)
	{
		// Wraps the single test in a fixed-size one-element list.
		this(Arrays.asList(testInfo));
	}

	/**
	 * Create a frame to export a collection of tests.
	 * @param tests Tests to export.
	 */
	public ExportFrame(List<TestInfo> tests)
	{
		// Arrange the options vertically in a container.
		Box fields = Box.createVerticalBox();
		fields.setBorder(new EmptyBorder(6, 6, 6, 6));
		fields.add(new JLabel("Export to:"));
		
		// Create radio buttons to select which report format to use.
		Report def = new AnalysisXMLReader();
		// XML is the default format and carries the "export" flag before any choice is made. The
		// CSV report gets no such flag.
		def.setFlag("export");
		final ValueHolder format = new ValueHolder(def);
		fields.add(BasicComponentFactory.createRadioButton(format, def, "XML"));
		
		// Add options specific to XML output.
		Box options = Box.createVerticalBox();
		options.setBorder(new EmptyBorder(0, 24, 0, 0));
		// These options sit under XML, but at export time they are applied to whichever report is
		// selected.
		final ValueHolder zip = new ValueHolder(true);
		options.add(BasicComponentFactory.createCheckBox(zip, "ZIP compressed"));
		final ValueHolder interp = new ValueHolder(false);
		options.add(BasicComponentFactory.createCheckBox(interp, "Include interpretation"));
		fields.add(options);
		
		// Add an option for Comma Separated Values.
		fields.add(BasicComponentFactory.createRadioButton(format, new Spreadsheet(),
				"Comma Separated Values"));
		
		// Use a flow layout for the buttons.
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Export")
		{
			/** After the action is triggered, try to run the report. */
			public void actionPerformed(ActionEvent e)
			{
				// Close the dialog and set reporting options.
				ExportFrame.this.dispose();
				Report report = (Report)format.getValue();
				if ((Boolean)zip.getValue())
					report.setFlag("zip");
				if ((Boolean)interp.getValue())
					report.setFlag("interpret");
				
				// Get the target file. Overwrite existing file.
				JFileChooser filechooser = new JFileChooser();
				// The action's name ("Export") becomes the approve-button text of the chooser.
				String name = getValue("Name").toString();
				int result = filechooser.showDialog(null, name);
				if (result != JFileChooser.APPROVE_OPTION) return;
				File file = filechooser.getSelectedFile();

				// Write the report to the selected file.
				try
				{
					// An existing file is truncated and overwritten without asking.
					OutputStream out = new FileOutputStream(file);

					report.runReport(tests, null, out);
				}
				catch (Exception exc)
				{
					// Any failure, including opening the file, is shown to the user instead of
					// propagating.
					new ExceptionDialog(exc);
				}
			}
		}));
		
		// Add a cancel button.
		buttons.add(new JButton(new DisposeAction(this, "Cancel")));
		
		// Layout the dialog and show it.
		setLayout(new BorderLayout(5,5));
		add(fields, BorderLayout.NORTH);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

}
