/*
 * Asks which kind of T.O.V.A. session to start for the given subject. It offers visual and
 * auditory as mutually exclusive choices, preselects visual, and builds and shows itself from its
 * constructor.
 */
package ui;

import data.SubjectInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class NewSessionFrame extends JFrame
{
	public NewSessionFrame( final SubjectInfo subject )
	{
		super( "New Session" );
		
		// Closing the window disposes only this frame.
		this.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
		JPanel panel = new JPanel();
		panel.add( new JLabel( "Session type:" ) );
		JRadioButton
		visual = new JRadioButton( "Visual T.O.V.A. Test" ),
		auditory = new JRadioButton( "Auditory T.O.V.A. Test" );
		Box box = Box.createVerticalBox();
		box.add( visual );
		box.add( auditory );
		ButtonGroup group = new ButtonGroup();
		group.add( visual );
		group.add( auditory );
		visual.setSelected( true );
		panel.add( box );
		// Added without a constraint, the choices panel goes to the centre of the frame's default
		// BorderLayout, above the buttons placed SOUTH.
		this.add( panel );
		
		panel = new JPanel();
		panel.add( new JButton( new AbstractAction( "Next>>" ) {
			public void actionPerformed( ActionEvent e )
			{
				NewSessionFrame.this.newSession( subject );
			}
		} ) );
		panel.add( new JButton( new DisposeAction( this, "Cancel" ) ) );
		this.add( panel, BorderLayout.SOUTH );
		
		this.pack();
		this.setLocationRelativeTo( null );
		this.setVisible( true );
	}
	
	private void newSession( SubjectInfo subject )
	{
	}
}
