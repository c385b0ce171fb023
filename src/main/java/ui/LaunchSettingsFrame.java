/*
 * Shows a small window for choosing how a T.O.V.A. session is launched. It has three mutually
 * exclusive radio buttons for the launch method and two boot options that apply only to the PTE
 * method. The initial state and the reset state both come from Prefs: reset selects the button
 * that matches the stored launch option and copies the two stored flags into the check boxes. It
 * then runs the same enabling logic the radio buttons trigger, so the boot options stay greyed out
 * unless PTE is chosen.
 */
package ui;

import data.Prefs;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class LaunchSettingsFrame extends JFrame implements ActionListener
{
	static Logger logger = Logger.getLogger( LaunchSettingsFrame.class);
	/**
	 * The controls are public, so code that holds the frame can read the chosen launch option and
	 * flags directly.
	 */
	public final JRadioButton grLoaderTest 	= new JRadioButton( "Test grloader" );
	public final JRadioButton usbTest 		= new JRadioButton( "T.O.V.A. USB Device" );
	public final JRadioButton pteTest 		= new JRadioButton( "T.O.V.A. Precision Test Environment");
	
	public final JCheckBox bootCD			= new JCheckBox( "Use Boot CD" );
	public final JCheckBox rebootLater		= new JCheckBox( "Reboot later" );
	
	public LaunchSettingsFrame()
	{
		super( "Launch T.O.V.A Session" );
		
		Box buttonBox = Box.createVerticalBox();
		buttonBox.setBorder( new EmptyBorder( 6, 6, 6, 6 ) );
		buttonBox.add( new JLabel( "Launch T.O.V.A. session using:" ) );
		
		buttonBox.add( grLoaderTest );
		
		buttonBox.add( usbTest );
		
		buttonBox.add( pteTest );
		
		Box pteBox = Box.createVerticalBox();
		pteBox.setBorder( new EmptyBorder( 0, 24, 0, 0 ) );
		pteBox.add( bootCD );
		pteBox.add( rebootLater );
		buttonBox.add( pteBox );
		
		// only one launch option can be chosen; the listener below
		// enables the PTE options when that option is selected
		ButtonGroup group = new ButtonGroup();
		group.add( grLoaderTest );
		group.add( usbTest );
		group.add( pteTest );
		
		grLoaderTest.addActionListener( this );
		usbTest.addActionListener( this );
		pteTest.addActionListener( this );
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add( new JButton( new AbstractAction( "Close" )
		{
			public void actionPerformed( ActionEvent e )
			{
				// Close only hides the frame, so it can be shown again with its selections intact.
				setVisible( false );
			}
		} ) );
		buttonPanel.add( new JButton( new AbstractAction( "Reset to Defaults" )
		{
			public void actionPerformed( ActionEvent e )
			{
				LaunchSettingsFrame.this.reset();
			}
		} ) );
		
		setLayout( new BorderLayout( 5, 5 ) );
		add( buttonBox, BorderLayout.NORTH );
		add( buttonPanel, BorderLayout.SOUTH );
		
		// reset runs after the buttons are grouped and have their listeners, so the stored option
		// and the matching enabled state are in place before the first pack.
		reset();
		
		pack();
		setLocationRelativeTo( null );
	}
	
	public void actionPerformed( ActionEvent e )
	{
		// enable only the relevant stuff
		boolean invis = !pteTest.isSelected();
		bootCD.setEnabled( !invis );
		rebootLater.setEnabled( !invis );
	}
	
	private void reset()
	{
		Prefs.LaunchOption launcher = Prefs.getPrefs().getLaunchOption();
		// A launch option other than these three cases leaves every radio button as it was.
		switch( launcher )
		{
			case GRLDR:
				grLoaderTest.setSelected( true );
				break;
				
			case PTE:
				pteTest.setSelected( true );
				break;
				
			case USB:
				usbTest.setSelected( true );
				break;
		}
		
		bootCD.setSelected( Prefs.getPrefs().getUseBootCD() );
		rebootLater.setSelected( Prefs.getPrefs().getRebootLater() );
		
		actionPerformed( null );
	}
}
