package ui;

import db.Rows;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;

/**
 * An action on the rows selected in a table.
 */
public abstract class SelectionAction<T> extends AbstractAction {
	private final ListSelectionModel selections;
	private final Rows<? extends T> rows;

	public SelectionAction(String name, ListSelectionModel selections, Rows<? extends T> rows) {
		super(name);
		this.selections = selections;
		this.rows = rows;
	}

	/** The objects of the selected rows, in row order. */
	public List<T> getSelections() {
		List<T> selected = new ArrayList<T>();
		// An empty selection gives an empty list.
		if (selections.isSelectionEmpty())
			return selected;
		// Only the span from the lowest to the highest selected index is scanned, with gaps
		// skipped, so a selection made of several intervals works.
		for (int i = selections.getMinSelectionIndex(); i <= selections.getMaxSelectionIndex(); i++)
			if (selections.isSelectedIndex(i))
				selected.add(rows.getRow(i));
		return selected;
	}
}
