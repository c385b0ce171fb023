/*
 * Moves a test session to another subject by drag and drop. A test table whose model is
 * TestTableModel exports its selected SessionInfo, and a hierarchical subject table accepts it.
 * Once the user confirms, reassign stores the new subject. A single shared instance serves every
 * table, and each method checks the component's type, treating a ClassCastException as a table of
 * the wrong kind. After a completed move the source table's model is told the subjects changed.
 */
package ui;

import data.SessionInfo;
import data.SubjectInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.DateFormat;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import org.hibernate.Session;

/** Allows reassigning a test to a different subject by drag and drop. */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class ReassignSubjectHandler extends TransferHandler {
	// This is a JVM-local flavor, so the drop receives the same SessionInfo object that was
	// dragged, without serialisation.
	private static final DataFlavor SESSION_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=data.SessionInfo", "session");

	// Wraps one session and offers it only under SESSION_FLAVOR.
	public class TransferSession implements Transferable {
		private final SessionInfo session;

		public TransferSession(SessionInfo session) {
			this.session = session;
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (!isDataFlavorSupported(flavor))
				throw new UnsupportedFlavorException(flavor);
			return session;
		}
		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] flavors = {SESSION_FLAVOR};
			return flavors;
		}
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.equals(SESSION_FLAVOR);
		}
	}

	private static final ReassignSubjectHandler handler = new ReassignSubjectHandler();
	private ReassignSubjectHandler() { }
	public static ReassignSubjectHandler getInstance() {
		return handler;
	}
	// Only test tables can start a drag, and only as a move.
	public int getSourceActions(JComponent c) {
		try {
			JTable tests = (JTable)c;
			if (tests.getModel() instanceof TestTableModel)
				return TransferHandler.MOVE;
		} catch (ClassCastException e) {
		}
		return TransferHandler.NONE;
	}
	protected Transferable createTransferable(JComponent c) {
		try {
			JTable tests = (JTable)c;
			TestTableModel testModel = (TestTableModel)tests.getModel();
			// Exports the row selected in the test table.
			SessionInfo session = testModel.getRow(tests.getSelectedRow());
			return new TransferSession(session);
		} catch (ClassCastException e) {
		}
		return null;
	}
	protected void exportDone(JComponent source, Transferable data, int action) {
		// Only a completed move refreshes the source table; any other outcome leaves it unchanged.
		if (action != MOVE)
			return;
		try {
			JTable tests = (JTable)source;
			TestTableModel testModel = (TestTableModel)tests.getModel();
			testModel.fireSubjectsChanged();
		} catch (ClassCastException e) {
		}
	}

	// Accepts a drop only onto a HierarchicalTable whose hierarchical model is a
	// SubjectTableModel, and only when the offered flavors include SESSION_FLAVOR.
	public boolean canImport(JComponent comp, DataFlavor transferFlavors[]) {
		try {
			JTable subjects = (JTable)comp;
			if (!(((HierarchicalTable)subjects).getHierarchicalModel() instanceof SubjectTableModel))
				return false;
		} catch (ClassCastException e) {
			return false;
		}

		for (DataFlavor flavor: transferFlavors)
			if (flavor.equals(SESSION_FLAVOR))
				return true;
		return false;
	}

	public boolean importData(JComponent comp, Transferable t) {
		try {
			SessionInfo session = (SessionInfo)t.getTransferData(SESSION_FLAVOR);
			JTable subjects = (JTable)comp;
			SubjectTableModel subjectModel = (SubjectTableModel)((HierarchicalTable)subjects).getHierarchicalModel();
			// The target subject is the subject table's selected row.
			SubjectInfo subject = subjectModel.getRow(subjects.getSelectedRow());

			String srcName = session.getSubject().getName();
			String testDate = DateFormat.getDateTimeInstance().format(session.getDate().getTime());
			String destName = subject.getName();
			int result = JOptionPane.showConfirmDialog(
				comp,
				"Are you sure you want to reassign the test of " + srcName + " given on " + testDate + " to " + destName + "?",
				"Reassign Session",
				JOptionPane.YES_NO_OPTION);

			// Declining returns false, so nothing is reassigned. Transfer and cast failures also
			// end in false.
			if (result == JOptionPane.YES_OPTION) {
				reassign(session, subject);
				return true;
			}
		} catch (UnsupportedFlavorException|IOException|ClassCastException e) {
		}
		return false;
	}

	// Points the session at the new subject and updates it through the current Hibernate session.
	@Transactional
	private void reassign(SessionInfo session, SubjectInfo subject) {
		Session s = TransactionalAspect.getCurrentSession();
		session.setSubject(subject);
		s.update(session);
	}
}
