/*
 * Main window: a logo at the top, the search panel in the centre, and at the bottom buttons for
 * import, help, preferences and credits plus a hidden install button. Once the window is shown, a
 * background thread initialises TransactionalAspect with a progress dialog. When preferences
 * allow, another thread checks for an update. If one is found, the update field is set and the
 * install button is revealed on the event thread; pressing it downloads on a further thread.
 */
package ui;

import data.Prefs;

import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import util.DownloadUpdate;

/**
 * Main <code>JFrame</code> for the application.
 */
public class SubjectsFrame extends JFrame {
    /**
     * Stays null until a check finds an update. It is written by the check thread before the
     * install button is made visible, so a visible button implies it is set.
     */
    private DownloadUpdate update;

    public SubjectsFrame() {
        super("T.O.V.A.");
        add(new Decor(), BorderLayout.WEST);

        final JPanel main = new JPanel();
        main.setLayout(new BorderLayout());

        final JPanel top = new JPanel();
        top.add(new JLabel(new ImageIcon(SubjectsFrame.class.getResource("tova_desktop_logo.png"))), BorderLayout.NORTH);
        main.add(top, BorderLayout.NORTH);

        final JPanel bottom = new JPanel();
        JButton b;

        bottom.add(b = new JButton(new ImportAction("Import", SubjectsFrame.this)));
        b.setMnemonic('I');

        bottom.add(b = new JButton(new SingletonFrame("Help", HelpFrame.class)));
        b.setMnemonic('H');

        bottom.add(b = new JButton(new SingletonFrame("Preferences", PreferencesFrame.class)));
        b.setMnemonic('P');

        bottom.add(b = new JButton(new SingletonFrame("Credits", CreditsFrame.class)));
        b.setMnemonic('C');

        final JButton installButton = new JButton();
        installButton.setAlignmentX(0.5f);
        installButton.setVisible(false);
        installButton.setMnemonic('S');
        installButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ev) {
                // The download runs off the event thread so the window stays responsive; an
                // IOException is reported through ExceptionDialog.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            SubjectsFrame.this.update.download();
                        } catch (final IOException e) {
                            new ExceptionDialog(e);
                        }
                    }
                }.start();
            }
        });
        bottom.add(installButton, BorderLayout.SOUTH);

        main.add(bottom, BorderLayout.SOUTH);
        main.add(new SearchPanel(), BorderLayout.CENTER);
        add(main);
        add(Box.createRigidArea(new Dimension(10, 0)), BorderLayout.EAST);

        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setPreferredSize(new Dimension(800, 550));
        pack();
        setLocationRelativeTo(null);
        // The window is shown before the background threads below start and use it as their owner.
        setVisible(true);

        new Thread() {
            @Override
            public void run() {
                // Initialisation runs on its own thread with the progress dialog, keeping the
                // event thread free.
                TransactionalAspect.init(new ProgressDialog(SubjectsFrame.this));
            }
        }.start();

        if (Prefs.getPrefs().getAutomaticUpdate().isCheck()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // A null result means no update was found; the field stays null and the
                        // button stays hidden.
                        SubjectsFrame.this.update = DownloadUpdate.check(SubjectsFrame.this);
                    } catch (final IOException e) {
                        // The update check failed; leave the button hidden.
                        return;
                    }
                    if (SubjectsFrame.this.update != null) {
                        // The button is changed on the event thread.
                        final String version = SubjectsFrame.this.update.getAvailableVersion();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                installButton.setText("Install version " + version);
                                installButton.setVisible(true);
                            }
                        });
                    }
                }
            }.start();
        }
    }
}
