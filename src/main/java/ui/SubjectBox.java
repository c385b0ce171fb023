/*
 * Builds the panel shown for one subject: a table of that subject's test sessions with a row of
 * action buttons beneath it. The table takes its rows from a TestTableModel fed by the shared
 * QueryThread, while a separate column model decides which model column each view column draws and
 * how it is rendered. The view, compare, export and delete actions all act on the table's
 * selection, and a selection listener enables them according to how many rows are selected. Rows
 * can also be dragged out through ReassignSubjectHandler.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.value.ValueModel;

import data.SubjectInfo;

import db.QueryThread;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumnModel;

/**
 * A collection of tests for a single subject.
 */
public class SubjectBox extends TablePanel {
    private static final Border SESSIONS_BORDER = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(20, 40, 20, 20),
            BorderFactory.createEtchedBorder());


    /**
     * Date, Time and Age all read model column 1 and render that same value three ways; only Age
     * is given the subject's birthDate value model.
     */
    private static TableColumnModel makeSessionColumnModel(final ValueModel birthDate) {
        final TableColumnModel model = new DefaultTableColumnModel();

        model.addColumn(column(0, "Type", new EnumRenderer("Auditory", "Visual")));
        model.addColumn(column(1, "Date", new DateRenderer(DateFormat.getDateInstance(DateFormat.SHORT))));
        model.addColumn(column(1, "Time", new DateRenderer(DateFormat.getTimeInstance(DateFormat.SHORT))));
        model.addColumn(column(1, "Age", new AgeRenderer(birthDate)));
        model.addColumn(column(2, "Tester", null));

        return model;
    }

    public SubjectBox(final SubjectInfo subject, final QueryThread update) {
        super(new BorderLayout());

        setBorder(SESSIONS_BORDER);
        setOpaque(true);
        setBackground(Color.WHITE);

        final PresentationModel<SubjectInfo> subjectModel =
                new PresentationModel<SubjectInfo>(subject);

        final TestTableModel testModel = new TestTableModel(update, subject);
        // The column model is built from the same PresentationModel as the rest of the panel, so
        // the Age column sees this subject's birthDate.
        final JTable tests = new JTable(testModel, makeSessionColumnModel(subjectModel.getModel("birthDate")));
        tests.setShowGrid(false);
        tests.setColumnSelectionAllowed(false);
        tests.getTableHeader().setReorderingAllowed(false);
        add(tests.getTableHeader(), BorderLayout.NORTH);
        add(tests, BorderLayout.CENTER);

        final NewTestAction newTest = new NewTestAction("New", subjectModel.getBeanChannel());
        final ViewSessionAction viewSession = new ViewSessionAction("Show", tests.getSelectionModel(), testModel);
        final CompareSessionAction compare = new CompareSessionAction("Compare", tests.getSelectionModel(), testModel);
        final Action save = new AbstractAction("Export") {
            public void actionPerformed(final ActionEvent e) {
                // getSelectedRow gives the first selected index, so with several rows selected
                // only the first is exported. The selection listener disables this action when
                // nothing is selected, so the button never passes -1.
                new ExportFrame(testModel.getRow(tests.getSelectedRow()));
            }
        };
        final DeleteSessionAction deleteSessionAction = new DeleteSessionAction("Delete",
                tests.getSelectionModel(), testModel);
        // Delete is also wired to the table itself through the inherited handler, not only to its
        // button.
        addDeleteHandler(tests, deleteSessionAction);

        final JPanel sessionsButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        sessionsButtons.add(button(newTest));
        sessionsButtons.add(button(viewSession));
        sessionsButtons.add(button(compare));
        sessionsButtons.add(button(save));
        sessionsButtons.add(button(deleteSessionAction));
        add(sessionsButtons, BorderLayout.SOUTH);

        // A double-click runs the same action as the Show button.
        tests.addMouseListener(new DoubleClickAdapter(viewSession));
        tests.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            {
                // The instance initializer calls valueChanged once at construction, so the buttons
                // start out matching the initially empty selection before any event arrives. The
                // event argument is never read, so null is fine.
                valueChanged(null);
            }

            public void valueChanged(final ListSelectionEvent e) {
                final int numSelected = tests.getSelectedRowCount();
                viewSession.setEnabled(numSelected > 0);
                // Compare needs at least two rows. With one row selected, Show, Export and Delete
                // are enabled while Compare stays disabled.
                compare.setEnabled(numSelected > 1);
                save.setEnabled(numSelected > 0);
                deleteSessionAction.setEnabled(numSelected > 0);
            }
        });
        tests.setDragEnabled(true);
        // Dragging rows out of the table goes through the handler's shared instance.
        tests.setTransferHandler(ReassignSubjectHandler.getInstance());
    }

    /**
     * The button is drawn with no border and no filled background, so only its label shows on the
     * white panel.
     */
    private static JButton button(final Action action) {
        final JButton button = new JButton(action);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        return button;
    }
}
