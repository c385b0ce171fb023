package ui;

import data.Prefs;
import data.SubjectInfo;

import db.QueryThread;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The panel for the Search tab
 */
public class SearchPanel extends TablePanel {

	/**
	 * Shared by every panel. Each TableColumn instance is placed into every new column model, and
	 * keys follow the names kept in Prefs subjectColumns.
	 */
	private static final Map<String, TableColumn> columns = new HashMap<String, TableColumn>();
	
	static {
		columns.put("subject", column(0, "Subject ID", null));
		columns.put("lastName", column(1, "Last", null));
		columns.put("firstName", column(2, "First", null));
		columns.put("middleName", column(3, "Middle", null));
		columns.put("birthDate", column(4, "Birthdate", new DateRenderer(DateFormat.getDateInstance(DateFormat.SHORT))));
		columns.put("male", column(5, "Gender", new BooleanRenderer("Male", "Female")));
	}
	
	/**
	 * Create a column model from a list of column names
	 */
	private TableColumnModel makeColumns(String[] columnNames) {
		TableColumnModel subjectColumnModel = new DefaultTableColumnModel();
		for (String name : columnNames) {
			// An unknown column name gives null from the map, which is passed straight to
			// addColumn.
			subjectColumnModel.addColumn(columns.get(name));
		}
		return subjectColumnModel;
	}
	
	/**
	 * create a new SearchPanel. The list of subjects will be loaded in the
	 * background and shown in a JTable
	 */
	public SearchPanel() {
		super(new BorderLayout());
		
		// Queries run on this background thread, so loading and searching do not block the UI.
		final QueryThread queries = new QueryThread();
		queries.start();
		
		final SubjectTableModel subjectTableModel = new SubjectTableModel(queries);
		final Prefs prefs = Prefs.getPrefs();
		
		final JTable subjects = new HierarchicalTable(subjectTableModel, makeColumns(prefs.getSubjectColumns()));

		/* change the table's column model when the user modifies the columns prop */
		prefs.addPropertyChangeListener("subjectColumns", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent ev) {
				// The column model is rebuilt from the shared column objects each time the
				// preference changes. The old model gives its columns up first, so it stops
				// listening to them.
				TableColumnModel old = subjects.getColumnModel();
				while (old.getColumnCount() > 0)
					old.removeColumn(old.getColumn(0));
				subjects.setColumnModel(makeColumns(prefs.getSubjectColumns()));
			}
		});
		
		/* allow the table headers to trigger a re-sort */
		new TableSortMouseListener(subjects.getTableHeader(), subjectTableModel);
		/* respond actions on the subjects table */
		final ListSelectionModel selectionModel = subjects.getSelectionModel();

		/* add subject, edit subject, delete subject, export subjects */
		Action newSubjectAction = new AbstractAction("New") {
			public void actionPerformed(ActionEvent e) {
				new EditSubjectFrame(new SubjectInfo()).setLocationRelativeTo(SearchPanel.this);
			}
		};
		final Action editSubjectAction = new EditSubjectAction("Edit", selectionModel, subjectTableModel);
		final Action deleteSubjectAction = new DeleteSubjectAction("Delete", selectionModel, subjectTableModel);
		addDeleteHandler(subjects, deleteSubjectAction);
		final Action exportSubjectsAction = new ExportSubjectsAction("Export", selectionModel, subjectTableModel);

		/**
		 * allow subjects or Sessions to be re-assigned to different subjects via drag n' drop
		 */
		subjects.setTransferHandler(ReassignSubjectHandler.getInstance());
		
		JPanel subjectsButtons = new JPanel();
		subjectsButtons.add(new JButton(newSubjectAction));
		subjectsButtons.add(new JButton(editSubjectAction));
		subjectsButtons.add(new JButton(deleteSubjectAction));
		subjectsButtons.add(new JButton(exportSubjectsAction));

		selectionModel.addListSelectionListener(new ListSelectionListener() {
			{
				// The instance initializer runs once at creation, so the buttons start disabled
				// before any selection event; valueChanged ignores its event, so null is accepted.
				valueChanged(null);
			}

			public void valueChanged(ListSelectionEvent e) {
				boolean hasSelection = !selectionModel.isSelectionEmpty();
				editSubjectAction.setEnabled(hasSelection);
				deleteSubjectAction.setEnabled(hasSelection);
				exportSubjectsAction.setEnabled(hasSelection);
			}
		});
		
		/* add the search field */
		JPanel search = new JPanel(new BorderLayout());
		search.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		search.add(new JLabel("Search: "), BorderLayout.WEST);
		
		final JTextField searchBox = new JTextField();
		search.add(searchBox, BorderLayout.CENTER);
		
		/* when the user hits return to search for modified text, run the search */
		searchBox.setAction(new AbstractAction() {
			public void actionPerformed(ActionEvent ev) {
				// The search runs only when Return is pressed, not on each keystroke.
				subjectTableModel.setSearchTerm(searchBox.getText());
			}
		});

		add(search, BorderLayout.NORTH);
		add(makeTablePanel("Subjects", subjectsButtons, subjects));
	}
}
