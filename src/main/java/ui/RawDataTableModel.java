package ui;

import data.Response;
import data.TestInfo;
import data.TestPattern;

import java.util.EnumSet;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import reports.Group;

/**
 * The trials of one block of a test: number, whether the stimulus was a target, the response
 * times and their classification. Blocks are numbered by reports.Group's order (Q1 to Q4, H1, H2,
 * T); format 6, which has halves only, numbers them from H1 = 0. It starts with the whole test.
 */
public class RawDataTableModel extends AbstractTableModel {
	private static final String[] COLUMNS = { "#", "Target", "Response (ms)", "Classification" };

	private final TestInfo test;
	private final TestPattern pattern;
	private final List<Response> responses;
	private final List<EnumSet<Response.Type>> types;
	// the rows are the trials from first up to (not including) last
	private int first, last;

	public RawDataTableModel(TestInfo test, int anticipatoryTime) {
		this.test = test;
		pattern = TestPattern.getForTest(test);
		responses = test.getResponses();
		types = test.getTypes(anticipatoryTime);
		// Format 6 numbers blocks 4 lower, so T is passed as its ordinal minus 4.
		setBlock(test.getFormat() == 6 ? Group.T.ordinal() - 4 : Group.T.ordinal());
	}

	/** Quarters are sections, halves split the pattern in the middle, as reports.Analysis does. */
	public void setBlock(int block) {
		// The block number is shifted back to a Group for format 6.
		Group group = Group.values()[test.getFormat() == 6 ? block + 4 : block];
		// For example, a pattern of 40 trials splits into H1 as trials 0–19 and H2 as trials
		// 20–39.
		int middle = pattern.size() / 2;
		switch (group) {
		case H1: first = 0; last = middle; break;
		case H2: first = middle; last = pattern.size(); break;
		case T: first = 0; last = pattern.size(); break;
		default:
			// Quarter n covers sectionSize trials starting at n * sectionSize.
			first = group.ordinal() * pattern.sectionSize();
			last = first + pattern.sectionSize();
		}
		// a test that ended early has fewer trials
		last = Math.min(last, types.size());
		// first is clamped to last so the row count is never negative.
		first = Math.min(first, last);
		fireTableDataChanged();
	}

	public int getRowCount() {
		return last - first;
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return column == 0 ? Integer.class : String.class;
	}

	public Object getValueAt(int row, int column) {
		int trial = first + row;
		switch (column) {
		case 0:
			// Trials are shown counting from 1.
			return trial + 1;
		case 1:
			return pattern.isTarget(trial) ? "Yes" : "No";
		case 2:
			StringBuilder times = new StringBuilder();
			// Several times for one trial are joined by commas, for example "312, 540".
			for (int time : responses.get(trial).getTime())
				times.append(times.length() == 0 ? "" : ", ").append(time);
			return times.toString();
		default:
			StringBuilder names = new StringBuilder();
			for (Response.Type type : types.get(trial)) {
				String name = type.name();
				// A type name ABC shows as "Abc".
				names.append(names.length() == 0 ? "" : ", ")
					.append(name.charAt(0)).append(name.substring(1).toLowerCase());
			}
			// A trial with no type is shown as Correct.
			return names.length() == 0 ? "Correct" : names.toString();
		}
	}
}
