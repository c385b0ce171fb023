package ui;

import com.jgoodies.binding.adapter.AbstractTableAdapter;
import com.jgoodies.binding.list.ArrayListModel;

import data.SessionInfo;
import data.SubjectInfo;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.hibernate.Session;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * When saving a new subject with (some) identical fixed values, it is difficult to
 * determine if this is a mistake, or really a different subject. In order to import
 * files easily, this frame is popped up asking the user to resolve duplication
 * problems.
 * 
 * The user might pick an existing subject to use instead of the imported one, or
 * might say that the imported one is a different subject, to be saved as is.
 * 
 * The frame can also be used to monitor a imports, supplying a list of pairs of
 * possibly matching subjects even as the import is still occurring
 */
public class ResolveDuplicatesFrame extends JFrame {
	
	/**
	 * show dates in the short format
	 */
	private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	
	// the frame is made up of a box with two tables in it
	private final Box tables;
	
	private final JTable dup = new JTable();
	private final JTable others = new JTable();
	
	/**
	 * the status label is updated as more files are processed for matches
	 */
	private final JLabel progress = new JLabel();
	
	/**
	 * if the user created us for a single session, then we disappear entirely when
	 * it is resolved
	 * 
	 * otherwise, we disappear only when all the files have been processed and a
	 * signal is given that no more will be added to the queue (using the addProblem
	 * method, until finished() is called to signal an end)
	 */
	boolean single = true;
	
	/**
	 * once the finished method of this frame is called to indicate that no further
	 * problems will be given, finished is set true so that when the queue empties,
	 * this frame disappears
	 */
	boolean finished = false;
	
	/**
	 * an entry in the queue of duplicate subjects which are to be resolved
	 */
	private class DuplicateSubjects {
		public final SessionInfo test;
		public final List<SubjectInfo> matches;

		public DuplicateSubjects(SessionInfo test, List<SubjectInfo> matches) {
			this.test = test;
			this.matches = matches;
		}
	}

	/**
	 * Producers add to this queue while the event thread polls it, so it is a concurrent queue.
	 */
	private final Queue<DuplicateSubjects> problems = new ConcurrentLinkedQueue<DuplicateSubjects>();

	/**
	 * the columns used in a simplified subject table model for this frame; not configurable
	 */
	private static String[] columns = { "Subject ID", "Last", "First", "Gender", "Birthdate" };
	
	/**
	 * a simplified subject table model with some fixed columns, not 
	 * user-configurable. Used in the tables of this frame to show information about
	 * the imported subject and the list of matches.
	 */
	public class SimpleSubjectTableModel extends AbstractTableAdapter<SubjectInfo> {

		public SimpleSubjectTableModel(List<SubjectInfo> subjects) {
			super(new ArrayListModel<SubjectInfo>(subjects), columns);
		}

		public Object getValueAt(int row, int col) {
			SubjectInfo s = getRow(row);
			switch (col) {
			case 0:
				return s.getSubject();
			case 1:
				return s.getLastName();
			case 2:
				return s.getFirstName();
			case 3:
				return s.isMale() ? "Male" : "Female";
			case 4:
				// The birth date is read from a Calendar, so the cell throws if a subject has no
				// birth date.
				return dateFormat.format(s.getBirthDate().getTime());
			default:
				return null;
			}
		}

	}

	/**
	 * in which case, the caller is creating this frame for single use and doesn't
	 * need to know when the frame is destroyed (as long as this is done eventually)
	 */
	public ResolveDuplicatesFrame() {
		this(null, null);
	}

	/**
	 * caller can supply a action to be run when the "yes, this subject is different
	 * from the existing one" button is pressed
	 * @param runDifferent a method to run if the code determines that the subject is
	 * different from the one already entered in the database
	 * @param runSame a method to run in single mode when the user picks an existing subject
	 * as the same one, which is then used instead of the subject shown
	 */
	public ResolveDuplicatesFrame(Runnable runDifferent, Runnable runSame) {
		super("Resolve Duplicates");
		this.runSame = runSame;
		
		tables = Box.createVerticalBox();
		tables.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		
		tables.add(new JLabel("Is the imported subject:"));
		Box imported = Box.createVerticalBox();
		// The left inset equals the button column width, so the imported row lines up with the
		// match columns below it.
		imported.setBorder(BorderFactory.createEmptyBorder(0, tableButtonWidth, 0, 0));
		imported.add(this.dup.getTableHeader());
		imported.add(this.dup);
		tables.add(imported);
		
		tables.add(new JLabel("the same as the existing subject:"));		
		JPanel existing = new JPanel(new BorderLayout());
		existing.add(this.others.getTableHeader(), BorderLayout.NORTH);
		existing.add(this.others);
		tables.add(existing);
		
		add(tables, BorderLayout.NORTH);
		
		JPanel bottom = new JPanel();
		bottom.add(new JButton(new AbstractAction("Different Subject") {
			public void actionPerformed(ActionEvent e) {
				// In single mode runDifferent is the only save path; in queue mode nextProblem
				// saves the imported subject as it is.
				if (runDifferent != null) {
					runDifferent.run();
				}
				if (single) {
					dispose();
				} else {
					nextProblem(null);
				}
			}
		}));
		add(bottom, BorderLayout.SOUTH);
		
		/*
		 * The progress label fills the center of the frame, showing how many
		 * problems are left while an import is still in progress.
		 */
		add(progress);
		
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * @param test the test or session which needs to be saved and is possibly a 
	 * duplicate of an existing one
	 * @param subjects the list of possible matches which should be reviewed by the
	 * user
	 */
	public void addProblem(final TestInfo test, final List<SubjectInfo> subjects) {
		// The problem is added on the caller's thread, but the label and visibility are updated
		// later on the event thread.
		single = false;
		problems.add(new DuplicateSubjects(test, subjects));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progress.setText(problems.size() + " to resolve");
				// Only the first problem, or the first after the frame was hidden on an empty
				// queue, shows the frame; later ones only update the count.
				if (!isVisible()) {
					showTest();
					setVisible(true);
				}
			}
		});
	}
	
	/**
	 * the producer indicates it has finished adding problems; once the problem
	 * queue is empty, we can dispose of ourself
	 */
	public void finished() {
		finished = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (problems.isEmpty()) {
					dispose();
				} else {
					// Problems remain, so the frame is kept open, and closing it from now on
					// disposes it without resolving the rest.
					setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				}
			}
		});
	}

	/**
	 * if a problem is present in the queue, populate the table with it
	 */
	private void showTest() {
		// Peek, not poll: the head stays queued until save removes it.
		DuplicateSubjects problem = problems.peek();
		showProblem(problem.test.getSubject(), problem.matches);
	}

	/**
	 * resolve which of a list of potential subjects this subject equals or that
	 * this subject is distinct from all of them and should be added to the database
	 * as a unique subject
	 * @param subject the subject which needs to be saved and may be a duplicate
	 * @param subjects the list of possible duplicates
	 */
	public void showProblem(SubjectInfo subject, List<SubjectInfo> subjects) {
		dup.setModel(new SimpleSubjectTableModel(Collections.singletonList(subject)));
		others.setModel(new RowActionTableModel(new SimpleSubjectTableModel(subjects)));

		TableColumnModel columnModel = others.getColumnModel();
		CellActionRenderer renderer = new CellActionRenderer(action);
		CellActionEditor editor = new CellActionEditor(action);
		// model index -1: the button column has no column in the underlying model
		TableColumn buttonColumn = new TableColumn(-1, 0, renderer, editor);
		buttonColumn.setHeaderRenderer(null);
		buttonColumn.setMinWidth(tableButtonWidth);
		buttonColumn.setPreferredWidth(tableButtonWidth);
		buttonColumn.setMaxWidth(tableButtonWidth);
		columnModel.addColumn(buttonColumn);
		// Each call adds a new button column, because a new model is set and the view rebuilds its
		// columns from it.
		columnModel.moveColumn(columnModel.getColumnCount() - 1, 0);

		pack();
	}
	
	/**
	 * Handler for saying that we were same as a subject and should use it instead
	 * of importing a duplicate entry for this subject
	 */
	private final RowAction action = new RowAction() {
		public void configure(int row, JButton comp) {
			comp.setText("Same As");
		}
		public void actionPerformed(int row) {
			if (single) {
				if (runSame != null) {
					runSame.run();
				}
				dispose();
			} else {
				// row is the model row of the match list of the head problem, which is still
				// queued at this point.
				nextProblem(problems.peek().matches.get(row));
			}
		}
	};

	private final Runnable runSame;

	private static int tableButtonWidth = 90;

	/**
	 * save the resolution of the problem at the head of the queue and move onto
	 * the next one
	 * @param resolution the subject to save. If resolution is null, the imported subject
	 * is saved as-is, else, the imported session's SubjectInfo is updated to 
	 * point to <code>resolution</code> instead
	 */
	private void nextProblem(SubjectInfo resolution) {
		// save polls the head first, so the emptiness check below sees the remaining count.
		save(resolution);
		if (problems.isEmpty()) {
			if (finished) {
				dispose();
			} else {
				// The frame is hidden but not disposed, so addProblem can show it again while the
				// import is still running.
				setVisible(false);
			}
		} else {
			progress.setText(problems.size() + " to resolve");
			showTest();
		}
	}

	@Transactional
	private void save(SubjectInfo subject) {
		Session session = TransactionalAspect.getCurrentSession();
		// Removes the head problem; every resolution, same or different, consumes exactly one
		// entry.
		SessionInfo test = problems.poll().test;
		if (subject == null) {
			session.save(test.getSubject());
		} else {
			// The existing subject is linked in place of the imported one, and the imported
			// subject is never saved.
			test.setSubject(subject);
		}
		session.save(test);
	}

	/**
	 * Find any subjects that match <code>subject</code> on all the immutable parts of a
	 * subject record. We can show a list of candidate matches if it's a duplicate
	 * @param subject the subject to search for
	 */
	public static List<SubjectInfo> candidateMatches(SubjectInfo subject) {
		return candidateMatches(subject.getId(), subject.getBirthDate(), subject.isMale(), subject.getFirstName(), subject.getLastName());
	}
	
	public static List<SubjectInfo> candidateMatches(Long id, Calendar birthDate, boolean male, String firstName, String lastName) {
		// Birth date and gender must match. Names match if either name is like the stored one,
		// ignoring case; with no first name only the last name is checked, and with no last name
		// names are not checked at all.
		Junction j = Restrictions.conjunction().add(Restrictions.eq("birthDate", birthDate)).add(Restrictions.eq("male", male));
		if (firstName != null && lastName != null) {
			j.add(Restrictions.disjunction().add(Restrictions.ilike("firstName", firstName)).add(Restrictions.ilike("lastName", lastName)));
		} else if (lastName != null) {
			j.add(Restrictions.ilike("lastName", lastName));
		}
		if (id != null) {
			// The subject's own stored row is left out, so a saved subject never matches itself.
			j.add(Restrictions.not(Restrictions.idEq(id)));
		}
		return TransactionalAspect.query(SubjectInfo.class, j);
	}

}
