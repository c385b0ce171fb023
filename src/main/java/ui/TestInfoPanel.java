/*
 * Shows one TestInfo record as a form bound through a JGoodies PresentationModel. Date, time,
 * format, session and device settings appear as read-only labels. Tester, comments and each custom
 * session field are buffered text fields. Edits stay in their buffers until Save fires the model's
 * trigger channel, which commits them to the bean; the report is then refreshed and the record
 * updated in the current session. Custom field definitions are loaded on a background thread, and
 * their rows are added later on the event thread.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;

import data.FieldDef;
import data.SessionSettings;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class TestInfoPanel extends JPanel {
	
	/**
	 * Default-locale date and time formats are both applied to the same date model, which gives
	 * separate Date and Time rows.
	 */
	private static final DateFormat dateFormat = DateFormat.getDateInstance();
	private static final DateFormat timeFormat = DateFormat.getTimeInstance();

	public TestInfoPanel(final TestInfo test, final ReportPanel reportPanel) {
	    super(new BorderLayout());
	            
	    JPanel fields = new LabelledPanel();
	    final PresentationModel testModel = new PresentationModel(test);
	    
	    // One wrapped model of the date property feeds both labels below, and each label uses its
	    // own format.
	    ValueModel dateModel =
	    	new CalendarConverter(testModel.getModel("date"));
	    fields.add("Test Date:", 
	    	BasicComponentFactory.createLabel(dateModel, dateFormat));
	    fields.add("Test Time:",
	    	BasicComponentFactory.createLabel(dateModel, timeFormat));
	    // Buffered models keep typing out of the bean until the trigger channel commits, so
	    // leaving without Save changes nothing.
	    fields.add("Tester:",
	    	BasicComponentFactory.createTextField(
	    			testModel.getBufferedModel("tester")));

	    JLabel medlabel = new JLabel("Medications:", SwingConstants.TRAILING);
	    // Top alignment lines the label up with the top of the taller medication panel; this add
	    // overload takes the component first and the label second.
	    medlabel.setAlignmentY(Component.TOP_ALIGNMENT);
	    fields.add(new MedicationPanel(test.getMedications()), medlabel);
	    
	    JTextArea commentsText =
	    	BasicComponentFactory.createTextArea(
	    			testModel.getBufferedModel("comments"));
	    commentsText.setRows(2);
	    fields.add("Comments:", new JScrollPane(commentsText));
	    
	    // Each custom-field buffer shares this trigger, so one triggerCommit on Save flushes them
	    // together with tester and comments.
	    final ValueModel trigger = testModel.getTriggerChannel();
	    
	    final ValueModel customFieldsModel = testModel.getModel("customFields");
	    
	    // Load the custom session fields in the background
	    new Thread() {
	    	public void run() {

	    		// Associate a buffer with data model for each session field
	    		for (FieldDef customField : getFields()) {
	    			// The adapter is given the customFields model and this definition, and the
	    			// buffer holds edits to it until the shared trigger fires.
	    			ValueModel model = new MapValueAdapter(customFieldsModel, customField);
	    			BufferedValueModel buffer = new BufferedValueModel(model, trigger);
	    			// Rows are added on the event thread, so they come after the rows below.
	    			SwingUtilities.invokeLater(new Runnable() {
	    				public void run() {
	    					// The label comes from the FieldDef's string form; false makes the
	    					// field write to its buffer as text changes rather than only on focus
	    					// loss.
	    					fields.add(customField + ":", BasicComponentFactory.createTextField(buffer, false));
	    				}
	    			});
	    		}
	    	}		
	    }.start();
	    
	    fields.add("Format:", new JLabel(formatString(test.getFormat())));
	    fields.add("Session:",
	    	BasicComponentFactory.createLabel(
	        	testModel.getModel("session"), NumberFormat.getIntegerInstance()));

	    fields.add("Serial number:", new JLabel(test.getSerial()));
	    fields.add("Version:", new JLabel(test.getVersion()));
	    fields.add("Inter-stimulus interval:",
	        new JLabel(Integer.toString(test.getIsi())));	
	    fields.add("On time:", new JLabel(Integer.toString(test.getOnTime())));
	    fields.add("Off time:", new JLabel(Integer.toString(test.getOffTime())));
	    // Shows the default setting constant, not a value stored on this test.
	    fields.add("Anticipatory time:",
	        new JLabel(Integer.toString(SessionSettings.DEFAULT_ANTICIPATORY_TIME)));
	
	    // The import log row is added only when the test carries errors.
	    if (!test.getErrors().isEmpty())
	        fields.add("Import log:",
	            new JScrollPane(new JList(test.getErrors().toArray())));
	    
	    JPanel buttons = new JPanel();
	    buttons.add(new JButton(
	            new AbstractAction("Save") {
	                public void actionPerformed(ActionEvent e) {               
				        // The commit must come first so that the bean already holds the edited
				        // values when it is refreshed in the report and written.
				        testModel.triggerCommit();   
				        reportPanel.refresh(test);
				        save((TestInfo)testModel.getBean());
	                }
	            }
	            ));
	
	    add(fields, BorderLayout.CENTER);
	    add(buttons, BorderLayout.SOUTH);
	}
	
	/**
	 * Runs on the background thread started in the constructor; it returns every SessionFieldDef
	 * row, in no stated order.
	 */
	@Transactional
	private static List<FieldDef> getFields() {
		return (List<FieldDef>)
				TransactionalAspect.getCurrentSession().createCriteria("SessionFieldDef").list();
	}
	
	@Transactional
	private void save(TestInfo test) {
		TransactionalAspect.getCurrentSession().update(test);
	}

	/**
	 * Maps the known codes to names and falls back to the number, e.g. 1 gives "Standard", 6 gives
	 * "Short form", 3 gives "Test format 3".
	 */
	private static String formatString(int format) {
	    switch (format) {
	    case 1: return "Standard";
	    case 6: return "Short form";
	    }
	    return "Test format " + format;
	}
}
