package ui;

import javax.swing.JButton;

/**
 * perform an action on a subject row; used to pick one of a list of candidate
 * subject matches which the selected subject might actually be
 */
public interface RowAction {
	
	/** configure the buton used to act on rows of the table */
	public void configure(int row, JButton comp);
	
	/** perform the action, row of the model is identified */
	public void actionPerformed(int row);
}
