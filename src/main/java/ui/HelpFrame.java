/*
 * Builds and shows a help window that collects system information, vendor contact labels,
 * documentation buttons and support actions. The constructor builds each panel in turn and then
 * places them in the frame's BorderLayout. The logo goes north, system and contact information in
 * the center, documentation east and support south. The update check runs on a new thread and may
 * offer a download. Three support buttons open another window and then close this one. The test
 * button sends a command to a local service and exits the program if the service answers "DONE".
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

import util.DownloadUpdate;
import util.ServiceConnect;

@SuppressWarnings("serial")
public class HelpFrame extends JFrame {
    /**
     * Records the outcome of the Test PTE command.
     */
    static Logger logger = Logger.getLogger(HelpFrame.class);
    public HelpFrame()
    {
        super("Help");
        // Closing the window releases only this frame, not the application.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Both locals are reused for each label and button so they can be set up right after being
        // added.
        JLabel l;
        JButton b;
        //build placeholder for logo 
        URL url = UI.class.getResource("tova_desktop_logo.png"); 
        //Build system info
        String installedVersion = DownloadUpdate.getCurrentVersion();
        
        
        JPanel sysInfoPanel = new JPanel();
        sysInfoPanel.setLayout(new BoxLayout(sysInfoPanel, BoxLayout.PAGE_AXIS));
        sysInfoPanel.setBorder(BorderFactory.createTitledBorder("T.O.V.A. System Information"));
        sysInfoPanel.add(new JLabel("Software Version: " +  installedVersion));
        // The device details come from DeviceInfoPanel, stacked under the version line.
        sysInfoPanel.add(new DeviceInfoPanel());
        
        
        //Build contact info section
        JPanel contactPanel = new JPanel();
        contactPanel.setLayout(new BoxLayout(contactPanel, BoxLayout.PAGE_AXIS));
        contactPanel.setBorder(BorderFactory.createTitledBorder("Vendor Contact Info"));
        contactPanel.add(l = new JLabel("100 Example Street"));
        l.setAlignmentX(Component.CENTER_ALIGNMENT);
        contactPanel.add(l = new JLabel("Sampletown, CA 00000 USA"));
        l.setAlignmentX(Component.CENTER_ALIGNMENT);
        contactPanel.add(l = new JLabel("Phone: 555.555.0100 or 555.555.0101"));
        l.setAlignmentX(Component.CENTER_ALIGNMENT);
        contactPanel.add(l = new JLabel("Fax: 555.555.0102 or 555.555.0103"));
        l.setAlignmentX(Component.CENTER_ALIGNMENT);
        contactPanel.add(l = new JLabel("http://www.vendor.example"));
        l.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        //build documentation section
        JPanel docPanel = new JPanel();
        docPanel.setLayout(new BoxLayout(docPanel, BoxLayout.PAGE_AXIS));
        docPanel.setBorder(BorderFactory.createTitledBorder("Documentation"));
        docPanel.add(b = new JButton("User's Manual"));
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        // With a maximum of 32767 in each direction, BoxLayout stretches every documentation
        // button to the panel's width so they line up evenly.
        b.setMaximumSize(new Dimension(0x7fff, 0x7fff));
        b.setMnemonic('U');
        docPanel.add(b = new JButton("Clinical Manual"));
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        b.setMaximumSize(new Dimension(0x7fff, 0x7fff));
        b.setMnemonic('C');
        docPanel.add(b = new JButton("Professional Manual"));
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        b.setMaximumSize(new Dimension(0x7fff, 0x7fff));
        b.setMnemonic('P');
        docPanel.add(b = new JButton("Release Notes"));
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        b.setMaximumSize(new Dimension(0x7fff, 0x7fff));
        b.setMnemonic('R');
        docPanel.add(b = new JButton("License Agreement"));
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        b.setMaximumSize(new Dimension(0x7fff, 0x7fff));
        b.setMnemonic('L');
        docPanel.add(b = new JButton("Online Knowledgebase"));
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        b.setMaximumSize(new Dimension(0x7fff, 0x7fff));
        b.setMnemonic('K');
        
        //build support section
        JPanel supportPanel = new JPanel();
        // Support buttons are placed side by side, while the other panels stack vertically.
        supportPanel.setLayout(new BoxLayout(supportPanel, BoxLayout.LINE_AXIS));
        supportPanel.setBorder(BorderFactory.createTitledBorder("Support"));
        
        supportPanel.add(b = new JButton(new AbstractAction("Check for Updates") {
            public void actionPerformed(ActionEvent e)
            {
                // The check and the download run on their own thread so the window stays
                // responsive while they work.
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            DownloadUpdate du = DownloadUpdate.check(HelpFrame.this);
                            // A null result from DownloadUpdate.check means no newer version. The
                            // user is told so and nothing else happens.
                            if (du == null)
                            {
                                JOptionPane.showMessageDialog(HelpFrame.this,
                                    "Your T.O.V.A. is up-to-date. No update is required.",
                                    "Version Confirmed",
                                    JOptionPane.INFORMATION_MESSAGE);
                                return;
                            }
                            String Prompt = new StringBuilder("A new version of the TOVA, ")
                                .append(du.getAvailableVersion())
                                .append(", is available. Would you like to download it?").toString();
                            String PromptTitle = "Download T.O.V.A. update?";
                            // OK_OPTION and YES_OPTION share the same value, so choosing Yes
                            // starts the download.
                            if (JOptionPane.showConfirmDialog(HelpFrame.this, Prompt, PromptTitle, JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION)
                            {
                                du.download();
                            }
                        }
                        catch (IOException e)
                        {
                            // A failed check or download is shown and logged through
                            // ExceptionDialog with this context line.
                            new ExceptionDialog(e, "Check for update failed");
                        }
                    }
                }.start();
            }
            
        }));
        b.setMnemonic('D');
        
        supportPanel.add(b = new JButton(new SingletonFrame("Check USB Device", CheckUSBDeviceFrame.class) {
            public void actionPerformed(ActionEvent e)
            {
                // The inherited action runs first, and only then does the help frame close.
                super.actionPerformed(e);
                HelpFrame.this.dispose();
            }
            
        }));
        b.setMnemonic('B');
        
        supportPanel.add(b = new JButton(new SingletonFrame("Contact Tech Support", TechSupportFrame.class) {
            public void actionPerformed(ActionEvent e)
            {
                super.actionPerformed(e);
                HelpFrame.this.dispose();
            }
            
        }));
        b.setMnemonic('T');
        
        supportPanel.add(b = new JButton(new SingletonFrame("Contact Clinical Support", ClinicalSupportFrame.class) {
            public void actionPerformed(ActionEvent e)
            {
                super.actionPerformed(e);
                HelpFrame.this.dispose();
            }
        }));
        b.setMnemonic('S');
        
        supportPanel.add(b = new JButton(new AbstractAction("Test PTE") {

            public void actionPerformed(ActionEvent e)
            {
                // Sends the REBOOT command on the event thread, so the window waits until the
                // service replies.
                String response = new ServiceConnect().SendCommand("REBOOT");
                if (response.equals("DONE"))
                {
                    logger.info("'REBOOT' worked.");
                    logger.info("Exiting the UI...");
                    // A "DONE" reply ends the whole program right after the two log lines.
                    System.exit(0);
                }
                else
                {
                    // Any other reply is shown in an error dialog, formatted through
                    // NarrowOptionMessage.
                    JOptionPane.showMessageDialog(HelpFrame.this,
                        NarrowOptionMessage.get("'REBOOT' failed:\n"+response),
                        "Test PTE Failed", JOptionPane.ERROR_MESSAGE);
                    logger.debug("Test PTE failed.");
                }
            }
            
        }));
        

        // System information fills the center, and the contact panel sits at its bottom edge.
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(sysInfoPanel, BorderLayout.CENTER);
        centerPanel.add(contactPanel, BorderLayout.SOUTH);
        
        
        // The logo is an icon-only label loaded from a resource next to the UI class.
        add ((new JLabel("", new ImageIcon(url), SwingConstants.CENTER)),BorderLayout.NORTH);
        add (centerPanel, BorderLayout.CENTER); 
        add (docPanel,BorderLayout.EAST);
        add (supportPanel, BorderLayout.SOUTH);
        // The frame is sized to its contents and centered on the screen before it is shown.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
