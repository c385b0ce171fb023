/*
 * Plays a sequence of full-screen instruction screens on the last screen device the graphics
 * environment reports, each shown as one card with its own audio clip. The constructor builds one
 * card per event in array order, binds Escape to stop, shows the frame and then runs the sequence
 * itself. As a result, beforePractice and afterPractice return only once the sequence ends or is
 * cancelled. For each step, run plays the clip, waits for a microswitch press when the event asks
 * for one, then advances the card on the event thread. stopFlag, set by Escape, ends the loop
 * before the next step.
 */
package ui;

import java.awt.CardLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.FactoryRegistry;
import javazoom.jl.player.Player;

import org.apache.log4j.Logger;

import usbd.USBD;

public class MultimediaInstructions extends JFrame
{
	static Logger logger = Logger.getLogger( MultimediaInstructions.class );
	private final JPanel mainPanel = new JPanel( new CardLayout() );
	private final GraphicsDevice device;
	/**
	 * Cards and clips are both indexed by position in this array, so card n is on show while clip
	 * n plays.
	 */
	private final MMEvent[] events;
	private Player player;
	/**
	 * Set by the Escape action; run checks it only at the top of each step, so a microswitch wait
	 * already in progress still runs to its end.
	 */
	private boolean stopFlag = false;
	
	private static class MMEvent
	{
		public final String label;
		public final String sound;
		public final boolean waitForSwitch;
		
		public MMEvent( String label, String sound, boolean waitForSwitch )
		{
			this.label = label;
			this.sound = sound;
			this.waitForSwitch = waitForSwitch;
		}
		
		public boolean isMedia()
		{
			// Only labels ending in .jpg, .png or .gif are loaded as images; anything else, such
			// as the HTML prompts, is shown as text.
			return ( label.endsWith( ".jpg" ) || label.endsWith( ".png" ) || label.endsWith( ".gif" ) );
		}
	}
	
	/**
	 * The second and last screens wait for the microswitch after their clip; each sound name is
	 * looked up by audio as media/<name>.mp3.
	 */
	private static MMEvent[] visualPretestEvents = new MMEvent[]{
		new MMEvent( "TOVA_Brochure_1.jpg",
					 "Instructions1",
					 false ),
		new MMEvent( "TOVA_Brochure_2.jpg",
					 "Instructions2",
					 true ),
		new MMEvent( "TOVA_Brochure_3.jpg",
					 "Instructions3",
					 false ),
		new MMEvent( "TOVA_Brochure_4.jpg",
					 "Instructions4",
					 false ),
		new MMEvent( "TOVA_Brochure_5.jpg",
					 "Instructions5",
					 false ),
		new MMEvent( "TOVA_Brochure_6.jpg",
					 "Instructions6",
					 false ),
		new MMEvent( "TOVA_Brochure_7.jpg",
					 "Instructions7",
					 false ),
		new MMEvent( "TOVA_animation.gif",
					 "Instructions8",
					 false ),
		new MMEvent( "TOVA_Brochure_8.jpg",
					 "Instructions9",
					 false ),
		new MMEvent( "<html><font size=+20>Press the Microswitch to begin a short practice session.</font></html>",
					 "Instructions10",
					 true ),
	};
	
	private static MMEvent[] visualPracticeEvents = new MMEvent[]{
		new MMEvent( "TOVA_Brochure_9.jpg",
						"Instructions11",
						false ),
		new MMEvent( "<html><font size=+20>Press the Microswitch to begin the TOVA visual test.</font></html>",
						"Instructions12",
						true ),
	};
	
	private static GraphicsDevice getOutputDevice()
	{
		GraphicsDevice[] all = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		// With a single screen the last device is the primary screen itself.
		return all[all.length - 1];
	}
	
	public static void beforePractice()
	{
		new MultimediaInstructions( getOutputDevice(), visualPretestEvents );
	}
	
	public static void afterPractice()
	{
		new MultimediaInstructions( getOutputDevice(), visualPracticeEvents );
	}
	
	private MultimediaInstructions( GraphicsDevice device, MMEvent[] events )
	{
		super( device.getDefaultConfiguration() );
		
		this.device = device;
		this.events = events;
		
		this.setUndecorated( true );
		this.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		// Full-screen mode is entered before the cards are built; dispose leaves it again.
		device.setFullScreenWindow( this );
		
		logger.debug( "Secondary monitor bounds: " + device.getDefaultConfiguration().getBounds() );
		this.setLocation( device.getDefaultConfiguration().getBounds().getLocation() );
		this.add( mainPanel );
		
		AbstractAction
		cancelAction = new AbstractAction()
		{
			// Escape stops both the current clip and the loop; before any audio has started,
			// player is still null and there is no clip to stop.
			public void actionPerformed( ActionEvent ae )
			{
				if( player != null ) player.close();
				stopFlag = true;
				
				MultimediaInstructions.this.dispose();
			}
		};
		
		for( MMEvent e : events )
		{
			// Cards are reached only through next(), so they all share the empty name and their
			// order is the order of the events.
			if( e.isMedia() )
			{
				String name = "media/" + e.label;
				URL resource = UI.class.getResource( name );
				// A missing image still gets a placeholder card, so card positions stay aligned
				// with event indexes.
				if( resource == null )
				{
					mainPanel.add( new JLabel( "[Insert " + name + " here]", SwingConstants.CENTER ), "" );
				}
				else
				{
					mainPanel.add( new JLabel( new ImageIcon( resource ), SwingConstants.CENTER ), "" );
				}
			}
			else
			{
				mainPanel.add( new JLabel( e.label, SwingConstants.CENTER ), "" );
			}
		}
		
		InputMap imap = mainPanel.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
		ActionMap amap = mainPanel.getActionMap();
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the frame has focus.
		imap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );
		amap.put( "cancel", cancelAction );
		
		this.setVisible( true );
		// The sequence runs inside the constructor on the calling thread, so the constructor does
		// not return until the sequence finishes.
		this.run();
	}
	
	private void startAudio( URL soundFile )
	{
		try
		{
			// A missing clip arrives as a null URL; openStream then throws, the error is shown in
			// a dialog, and the step goes on without sound.
			InputStream in = new BufferedInputStream( soundFile.openStream() );
			AudioDevice out = FactoryRegistry.systemRegistry().createAudioDevice();
			
			player = new Player( in, out );

			// play blocks until the clip ends or the player is closed, so each step's audio
			// finishes before any microswitch wait or card change.
			player.play();
		}
		catch( Exception e )
		{
			new ExceptionDialog( e );
		}
	}
	
	private void waitMicroswitch()
	{
		try
		{
			USBD usbd = new USBD();
			// Any failure from the device is shown in a dialog, and the step then continues as if
			// the switch had been pressed.
			usbd.waitForButtonPress();
			USBD.MicroswitchStatus status;
			do
			{
				status = usbd.getStatusMicroswitch();
			}
			while( status == USBD.MicroswitchStatus.WAITING );
		}
		catch( Exception e )
		{
			new ExceptionDialog( e );
		}
	}
	
	private URL audio( int n )
	{
		String path = "media/" + events[n].sound + ".mp3";
		// Returns null when no clip exists at media/<sound>.mp3.
		return UI.class.getResource( path );
	}
	
	private void run()
	{
		CardLayout cl = (CardLayout)mainPanel.getLayout();
		
		int step = 0;
		
		while( !stopFlag )
		{
			startAudio( audio( step ) );
			if( events[step].waitForSwitch )
			{
				waitMicroswitch();
			}
			
			// move to the next card
			step++;
			// For a two-event array, step 0 plays and moves to card 1, then step 1 plays and step
			// becomes 2, so the loop exits. next is therefore called length minus one times, and
			// the last card stays up until dispose.
			if( step >= events.length ) break;
			
			try
			{
				// invokeAndWait switches the card on the event thread and holds this thread until
				// the switch is done, so the next clip cannot start early.
				SwingUtilities.invokeAndWait( new Runnable() {
					public void run()
					{
						cl.next( mainPanel );
					}
				} );
			}
			catch( Exception e )
			{
				new ExceptionDialog( e );
			}
		}
		this.dispose();
	}
	
	public void dispose() {
		// Full-screen mode is released first so the device returns to normal display before the
		// window goes away.
		device.setFullScreenWindow(null);
		super.dispose();
	}
	
	public static void main( String[] args )
	{
		// Runs the pre-test sequence on its own.
		beforePractice();
	}
}
