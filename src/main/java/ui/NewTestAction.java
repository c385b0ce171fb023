/*
 * Opens a TestEntryFrame for the subject currently held by the supplied ValueModel.
 */
package ui;

import com.jgoodies.binding.value.ValueModel;

import data.SubjectInfo;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class NewTestAction extends AbstractAction
{
	private final ValueModel selection;
	private Window parentToClose;
	
	public NewTestAction( String name, ValueModel subjectsModel )
	{
		super( name );
		this.selection = subjectsModel;
	}
	
	public void actionPerformed( ActionEvent e )
	{
		SubjectInfo subject = (SubjectInfo)selection.getValue();
		// With no subject selected, nothing opens and nothing is closed.
		if( subject == null )
			return;
		else new TestEntryFrame( subject );
		
		if( parentToClose != null ) parentToClose.dispose();
	}
}
