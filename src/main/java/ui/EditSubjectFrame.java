/*
 * Shows an edit form for one subject, with every field buffered against the subject bean so edits
 * stay apart from it until saved. Save reads the buffered values and checks the birth date and
 * age. It then asks ResolveDuplicatesFrame for candidate duplicates, lets the user resolve any in
 * that frame, and otherwise commits the buffers and stores the subject. Revert discards the
 * buffers. Custom fields come from stored SubjectFieldDef definitions and share the model's
 * trigger channel with the standard fields.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;

import data.FieldDef;
import data.SubjectInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.hibernate.Session;

import util.EmptyFormatter;
import util.SmartCalendarFormat;

public class EditSubjectFrame extends JFrame {
	
	/**
	 * Owns the buffered models; its trigger channel decides when edits reach the bean.
	 */
	private final PresentationModel<SubjectInfo> subjectModel;
	
	public EditSubjectFrame(SubjectInfo subject) {
		super("Edit Subject");
		
		this.subjectModel = new PresentationModel<SubjectInfo>(subject);
		
		JPanel fields = new LabelledPanel();
		fields.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		
		final NumberFormat nf = NumberFormat.getInstance();
		// Turns off grouping so an id such as 12345 is shown and parsed without a separator.
		nf.setGroupingUsed(false);
		final BufferedValueModel idModel = subjectModel.getBufferedModel("subject");
		JFormattedTextField id = BasicComponentFactory.createIntegerField(idModel, nf);
		id.setColumns(30);
		fields.add("Subject Id:", id);
		
		final BufferedValueModel nameModel = subjectModel.getBufferedModel("name");
		fields.add("Name:",
			BasicComponentFactory.createTextField(nameModel, false));
		
		Container dob = Box.createHorizontalBox();
		final ValueModel birthDateModel = subjectModel.getBufferedModel("birthDate");
		EmptyFormatter birthDateFormatter = new EmptyFormatter(SmartCalendarFormat.getDateInstance(DateFormat.MEDIUM));
		JTextField birthField = BasicComponentFactory.createFormattedTextField(
			birthDateModel,
			birthDateFormatter
		);
		// Runs when the field would lose focus. The text is parsed by the field's own formatter,
		// so text it cannot parse shows an error and fails the check.
		birthField.setInputVerifier(new InputVerifier() {
			public boolean verify(JComponent input) {
				if(input instanceof JFormattedTextField) {
					final JFormattedTextField ftf = (JFormattedTextField)input;
					final JFormattedTextField.AbstractFormatter formatter = ftf.getFormatter();
					if(formatter != null) {
						final String text = ftf.getText();
						/*
						 * Reject birth dates giving an age outside 2 to 125 years.
						 */
						try {
							double years = SubjectInfo.getAge(
								new GregorianCalendar(),
								(Calendar)formatter.stringToValue(text)
							);
							if(years < 2.0 || years > 125.0) {
								JOptionPane.showMessageDialog(
									EditSubjectFrame.this, 
									"The subject must be between 2 and 125 years of age. " +
									"Please verify the birth date.",
									"Invalid age",
									JOptionPane.ERROR_MESSAGE
								);
								return false;
							} else {
								return true;
							}
						} catch(ParseException e) {
							JOptionPane.showMessageDialog(
								EditSubjectFrame.this, 
								"This date was not recognized. Please enter a valid date.",
								"Invalid date",
								JOptionPane.ERROR_MESSAGE
							);
							return false;
						}
					}
				}
				// Components that are not formatted fields, or that have no formatter, always
				// pass.
				return true;
			}
			// Keeps focus in the field until verify passes.
			public boolean shouldYieldFocus(JComponent input) {
				return verify(input);
			}
		});
		dob.add(birthField);
		// The label is bound through AgeConverter to the same buffered birth date that the text
		// field edits.
		dob.add(BasicComponentFactory.createLabel(
			new AgeConverter(birthDateModel)));
		fields.add("Birthdate:", dob);
		
		JPanel g = new JPanel(new FlowLayout(FlowLayout.LEFT,
		                                     0, 0));
		// Both radio buttons share one buffered model: true for Male and false for Female.
		final ValueModel genderModel = subjectModel.getBufferedModel("male");
		g.add(BasicComponentFactory.createRadioButton(
			genderModel,
			Boolean.TRUE, "Male"));
		g.add(BasicComponentFactory.createRadioButton(
			genderModel,
			Boolean.FALSE, "Female"));
		fields.add("Gender:", g);
		
		final ValueModel trigger = subjectModel.getTriggerChannel();
		final ValueModel customFieldsModel = subjectModel.getModel("customFields");
		for( FieldDef customField : getFields() ) {
			// Each custom field reads and writes its entry of the customFields map through
			// MapValueAdapter. Its buffer uses the shared trigger, so commit and revert apply to
			// it together with the standard fields.
			final ValueModel model = new MapValueAdapter(customFieldsModel, customField);
			final BufferedValueModel buffer = new BufferedValueModel(model, trigger);
			fields.add(
				customField + ":",
				BasicComponentFactory.createTextField(
					buffer,
					false
				)
			);
		}
		
		add(fields, BorderLayout.CENTER);
		
		Box subjectButtonBox = Box.createHorizontalBox();
		
		Action saveAction = new AbstractAction("Save") {
			public void actionPerformed(ActionEvent e) {
				// These are uncommitted buffer values; the bean keeps its old values until save
				// commits them.
				final Long id = subjectModel.getBean().getId();
				final Calendar birthDate = (Calendar)birthDateModel.getValue();
				final Boolean gender = (Boolean)genderModel.getValue();
				final String name = (String)nameModel.getValue();
				final Integer subjectid = (Integer)idModel.getValue();
				
				validate(id, birthDate, gender, name, subjectid);
				return;
			}
		};
		Action revertAction = new AbstractAction("Revert") {
			public void actionPerformed(ActionEvent ev) {
				// Flushing discards every buffer, including custom fields, so the fields show the
				// bean's values again.
				subjectModel.triggerFlush();
				return;
			}
		};
		
		subjectButtonBox.add(Box.createHorizontalGlue());
		subjectButtonBox.add(new JButton(saveAction));
		subjectButtonBox.add(new JButton(revertAction));
		subjectButtonBox.add(Box.createHorizontalGlue());
		add(subjectButtonBox, BorderLayout.SOUTH);
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	/**
	 * Nothing is saved when the birth date is missing or the age is outside 2 to 125 years.
	 * Otherwise the subject is either saved at once or passed with its candidates to
	 * ResolveDuplicatesFrame.
	 */
	@Transactional
	private void validate(Long id, Calendar birthDate, Boolean gender, String full_name, Integer subjectid) {
		if(birthDate == null) {
			JOptionPane.showMessageDialog(
				EditSubjectFrame.this, 
				"Please fill in the birth date."
			);
		} else {
			double years = SubjectInfo.getAge(new GregorianCalendar(), birthDate);
			if(years < 2.0 || years > 125.0) {
				JOptionPane.showMessageDialog(
					EditSubjectFrame.this, 
					"The subject must be between 2 and 125 years of age. " +
					"Please verify the birth date.",
					"Invalid age",
					JOptionPane.ERROR_MESSAGE
				);
			} else {
				// A throwaway SubjectInfo derives first and last names from the entered full name;
				// it is only shown to the user, never stored.
				SubjectInfo entered = new SubjectInfo();
				entered.setName(full_name);
				entered.setSubject(subjectid);
				entered.setBirthDate(birthDate);
				entered.setMale(gender);
				
				/* Check for possible duplicates and let the user resolve them before saving.
				 * If there are no duplicates, just save the subject to the database normally.
				 */
				
				String lastName = entered.getLastName();
				// Null names become empty strings before they are passed to the duplicate query.
				if(lastName == null) lastName = "";
				String firstName = entered.getFirstName();
				if(firstName == null) firstName = "";
				final List matching = ResolveDuplicatesFrame.candidateMatches(
				 	id, birthDate, gender.booleanValue(), firstName, lastName
				);
				
				if(matching != null && matching.size() > 0)
				{
					// The first runnable saves this subject and the second closes this frame
					// without saving; ResolveDuplicatesFrame decides which one runs.
					final ResolveDuplicatesFrame dupsFrame = new ResolveDuplicatesFrame(new Runnable() {
						@Transactional
						public void run() {
							save();
						}}, new Runnable() {
						// The existing subject stands for the one entered, which is not saved.
						public void run() {
							dispose();
						}});
					dupsFrame.showProblem(entered, matching);
					dupsFrame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
					dupsFrame.setVisible(true);
				}
				else
				{
					save();
				}
			}
		}
	}
	
	/**
	 * Commits every buffer to the bean, assigns a subject number if none was entered, stores the
	 * bean through the current TransactionalAspect session and closes the frame.
	 */
	private void save() {
		Session session = TransactionalAspect.getCurrentSession();
		
		SubjectInfo bean = subjectModel.getBean();
		
		// The commit must come before the null check, so that a number typed in the form is used
		// instead of a generated one.
		subjectModel.triggerCommit();
		
		// A missing number becomes one past the largest stored number, e.g. 42 when the highest is
		// 41, or 1 when no subject exists yet.
		if(bean.getSubject() == null) {
			Integer maxSubject = (Integer)session.createQuery(
				"select max(o.subject) " +
				"from data.SubjectInfo o"
			).uniqueResult();
			if(maxSubject == null) {
				bean.setSubject(1);
			} else {
				bean.setSubject(maxSubject.intValue() + 1);
			}
		}
		
		session.saveOrUpdate(bean);
		
		dispose();
	}
	
	/**
	 * Loads every stored SubjectFieldDef entity; each one adds a text field labelled with its
	 * string form.
	 */
	@Transactional
	private static List<FieldDef> getFields() {
		return (List<FieldDef>)TransactionalAspect.getCurrentSession().createCriteria(
			"SubjectFieldDef"
		).list();
	}
	
}
