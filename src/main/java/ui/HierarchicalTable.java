package ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * <p>A JTable that can have subtables. The "child"
 * of each row is any arbitrary Component that is built by
 * <code>HierarchicalTableModel.getChild</code>.</p>
 * 
 *  @see HierarchicalTableModel
 */
@SuppressWarnings("serial")
public class HierarchicalTable extends JTable
{
	/**
	 * Maps a row index to its expanded child; a key being present is exactly what isChildVisible
	 * reports. A whole-table change clears these entries; inserted or deleted rows move them.
	 */
	private final Map<Integer,Component> rows =
	                    new HashMap<Integer,Component>();
	private HierarchicalTableModel model;
	
	/**
	 * Create a new instance of HierarchicalTable.
	 * 
	 * @param model TableModel
	 * @param columns TableColumnModel
	 * @see HierarchicalTableModel
	 */
	public HierarchicalTable(HierarchicalTableModel model,
	                         TableColumnModel columns)
	{
		// The JTable's own model is a RowActionTableModel wrapped around the given model. The
		// unwrapped model is kept for getChild.
		super(new RowActionTableModel(model), columns);
		this.model = model;
		
		// Use a LayoutManager to make the children overlay the main Table.
		this.setLayout(new ChildLayout());
		
		// Remove all Components representing a subtable if the whole
		// table changes.
		model.addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				// A last row of Integer.MAX_VALUE means all rows changed, so every child is
				// dropped. Smaller updates keep them.
				if (e.getLastRow() == Integer.MAX_VALUE)
				{
					Iterator<Component> children =
										rows.values().iterator();
					while (children.hasNext())
					{
						remove(children.next());
						// Removing through the iterator keeps the map consistent while it is being
						// cleared.
						children.remove();
					}
				}
				else if (e.getType() != TableModelEvent.UPDATE)
				{
					// Children below inserted or deleted rows move with their rows, as JTable
					// moves the row heights; the children of deleted rows are dropped.
					int count = e.getLastRow() - e.getFirstRow() + 1;
					Map<Integer,Component> moved = new HashMap<Integer,Component>();
					Iterator<Map.Entry<Integer,Component>> children = rows.entrySet().iterator();
					while (children.hasNext())
					{
						Map.Entry<Integer,Component> child = children.next();
						int row = child.getKey();
						if (row < e.getFirstRow())
							continue;
						children.remove();
						if (e.getType() == TableModelEvent.INSERT)
							moved.put(row + count, child.getValue());
						else if (row > e.getLastRow())
							moved.put(row - count, child.getValue());
						else
							remove(child.getValue());
					}
					rows.putAll(moved);
				}
			}
		});
	}

	public HierarchicalTableModel getHierarchicalModel()
	{
		return model;
	}

	/**
	 * Install the column model with an extra toggle column in front.
	 */
	public void setColumnModel(TableColumnModel columnModel)
	{
		// JTable's constructor calls this method before this class's fields are set, so it must
		// not rely on rows or model. Each call adds a further toggle column to the given column
		// model.
		RowAction action = new ToggleRowAction();
		CellActionRenderer renderer = new CellActionRenderer(action);
		CellActionEditor editor = new CellActionEditor(action);
		
		// Add an extra column to hold the ToggleRowActions.
		TableColumn toggleColumn = new TableColumn(-1, 0,
										renderer,editor);
		toggleColumn.setHeaderRenderer(renderer);
		toggleColumn.setMinWidth(20);
		toggleColumn.setPreferredWidth(20);
		toggleColumn.setMaxWidth(20);
		
		// Move the toggle column to the front.
		columnModel.addColumn(toggleColumn);		
		// addColumn appends at the end, so the last index is moved to position 0.
		columnModel.moveColumn(columnModel.getColumnCount() - 1, 0);
		
		super.setColumnModel(columnModel);

	}
	
	/**
	 * Every cell reports only the default row height. Cells and editors therefore stay at the top
	 * of an enlarged row, and the child fills the rest; y still comes from JTable, so it accounts
	 * for taller rows above.
	 */
	public Rectangle getCellRect(int row, int column, boolean includeSpacing)
	{
			Rectangle ret = super.getCellRect(row, column, includeSpacing);
			ret.height = this.getRowHeight();
			if (!includeSpacing)
				ret.height -= this.getRowMargin();
			return ret;
	}
	
	/**
	 * Set the height of a Dimension so the table doesn't auto-size the rows.
	 * @param d Dimension
	 * @return Adjusted Dimension
	 */
	private Dimension fixHeight(Dimension d)
	{
		// Set the height of the table so it displays properly.
		Rectangle r = super.getCellRect(this.getRowCount() - 1, -1, true);
		// super.getCellRect includes the last row's full enlarged height. For example, three rows
		// of 16 with the last enlarged by 40 give y 32 and height 56, so 88. With no rows this
		// becomes 0.
		d.height = r.y + r.height;
		return d;
	}

	/**
	 * Get the minimum space required to display the entire table.
	 * @return Minimum Dimension
	 */
	@Override
	public Dimension getMinimumSize()
	{
		return this.fixHeight(super.getMinimumSize());
	}
	
	/**
	 * Get the preferred space required to display the entire table.
	 * @return Preferred Dimension
	 */
	@Override
	public Dimension getPreferredSize()
	{
		// JTable's UI supplies the size, so ChildLayout's size methods are not consulted.
		return this.fixHeight(super.getPreferredSize());
	}
	
	/**
	 * Get the maximum space required to display the entire table.
	 * @return Maximum Dimension
	 */
	@Override
	public Dimension getMaximumSize()
	{
		return this.fixHeight(super.getMaximumSize());
	}
	
	/**
	 * Show/Hide the child Component for a row.
	 * @param row Row with the Component.
	 * @param visible Whether to show or hide it.
	 */
	public void setChildVisible(int row, boolean visible)
	{
		Component child = this.rows.get(row);
		if (visible && child == null)
		{
			// Create the child Component using the HierarchicalTableModel.
			child = this.model.getChild(row);
			// The row grows by the child's preferred height, for example 16 + 120 = 136.
			rows.put(row, child);
			
			// Display the child Component.
			this.add(child);
			
			// Increase the height of the row
			setRowHeight(row, getRowHeight() + child.getPreferredSize().height);
		}
		else if (!visible && child != null)
		{
			// Remove the child Component.
			this.remove(child);
			rows.remove(row);
			
			// Decrease the height of the row
			setRowHeight(row, getRowHeight());
		}
	}
	
	/**
	 * Check if a Component is currently displayed.
	 * @param row Row of the Component to check.
	 * @return Whether the Component is currently displayed.
	 */
	public boolean isChildVisible(int row)
	{
		return rows.containsKey(row);
	}
	
	private static final Icon open =
		new ImageIcon(HierarchicalTable.class.getResource("Forward16.gif"));
	private static final Icon close =
			new ImageIcon(HierarchicalTable.class.getResource("Down16.gif"));
	private class ToggleRowAction implements RowAction
	{
		/** Configure a JButton to display an arrow icon. */
		public void configure(int row, JButton comp)
		{
			comp.setBorderPainted(false);
			comp.setContentAreaFilled(false);
			// Row can be negative when the same renderer draws the header; that case always shows
			// the open icon.
			if ((row >= 0) && HierarchicalTable.this.isChildVisible(row))
				comp.setIcon(close);
			else
				comp.setIcon(open);
		}
		
		/** Show/Hide subtable when the button is clicked. */
		public void actionPerformed(int row)
		{
			HierarchicalTable.this.setChildVisible(row,
					!HierarchicalTable.this.isChildVisible(row));
		}
	}

	/**
	 * <p>Lay out a sub-Component of a JTable. Positions the Component
	 * in the correct <code>Rectangle</code> and resizes it if needed.</p>
	 * 
	 * @see #getCellRect(int, int, boolean)
	 * 
	 */
	private class ChildLayout implements LayoutManager
	{
		private final Runnable revalidate = new RevalidateRunnable();
		
		/** Position the component and resize it as needed. */
		public void layoutContainer(Container parent)
		{
			// Row heights are rechecked on every layout pass, so a child whose preferred height
			// changes gets a matching row.
			boolean changedHeight = false;
			Iterator<Map.Entry<Integer, Component>> iterator =
				HierarchicalTable.this.rows.entrySet().iterator();
			while (iterator.hasNext())
			{
				// Get the position and size of of the child.
				Map.Entry<Integer, Component> child = iterator.next();
				int row = child.getKey();
				Component comp = child.getValue();
				int rowHeight = HierarchicalTable.this.getRowHeight();
				int height = comp.getPreferredSize().height;
				
				// Resize the row to show the child.
				if (HierarchicalTable.this.getRowHeight(row) !=
					rowHeight + height)
				{
					HierarchicalTable.this.setRowHeight(row, rowHeight + height);
					changedHeight = true;
				}
				
				// Place the child in the table.
				Rectangle end = HierarchicalTable.this.getCellRect(row,
					HierarchicalTable.this.getColumnCount(), true);
				// The child sits just below the row's cells. For example, a row top of 48, row
				// height 16 and margin 1 give y 63.
				comp.setBounds(0, end.y + rowHeight -
							HierarchicalTable.this.getRowMargin(), end.x -
							HierarchicalTable.this.getColumnModel().getColumnMargin(),
							height);
			}
			
			// Update the display to show the row heights changed.
			// Deferred until the current layout pass is done.
			if (changedHeight)
				SwingUtilities.invokeLater(revalidate);
		}
		
		/** All the layout happens in layoutContainer. */
		public void addLayoutComponent(String name,Component comp)
		{
			// Do nothing.
		}
		
		/** All the layout happens in layoutContainer. */
		public void removeLayoutComponent(Component comp)
		{
			// Do nothing.
		}
		
		/**
		 * We don't calculate the size of the table --
		 * the table calculates its own size from the row heights.
		 * @throws AssertionError the method shouldn't be called.
		 */
		public Dimension preferredLayoutSize(Container parent)
		{
			// Let the the table calculate the preferred size, not the child rows.
		    throw new AssertionError(
		    "ChildLayout.preferredLayoutSize called unexpectedly");
		}
		
		/**
		 * We don't calculate the size of the table --
		 * the table calculates its own size from the row heights.
		 * @throws AssertionError the method shouldn't be called.
		 */
		public Dimension minimumLayoutSize(Container parent)
		{
			// Let the the table calculate the minimum size, not the child rows.
		    throw new AssertionError(
			"ChildLayout.minimumLayoutSize called unexpectedly");
		}


	}

	/**
	 * Revalidate the entire table, not just one component.
	 */
	private class RevalidateRunnable implements Runnable
	{
		/**
		 * Resizing the whole table is what lets its preferred height pick up the new row heights;
		 * revalidating only the child would not.
		 */
		public void run()
		{
			
			HierarchicalTable.this.resizeAndRepaint();
		}
	}

}
