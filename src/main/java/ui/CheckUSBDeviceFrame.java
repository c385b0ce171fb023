/*
 * Builds and shows, on construction, a window with the device details panel above two buttons:
 * Test USB, which runs TestUSBAction with this window, and Close, which disposes it.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Shows what the USB device reports about itself and offers the loopback test.
 */
public class CheckUSBDeviceFrame extends JFrame {

    public CheckUSBDeviceFrame() {
        super("Check USB Device");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        DeviceInfoPanel info = new DeviceInfoPanel();
        info.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JButton b;
        JPanel buttonPanel = new JPanel();
        // Assigning inside add keeps b on the button just added, so its mnemonic can be set: Alt+T
        // here and Alt+C for Close.
        buttonPanel.add(b = new JButton(new TestUSBAction(this, "Test USB")));
        b.setMnemonic(KeyEvent.VK_T);
        buttonPanel.add(b = new JButton(new DisposeAction(this, "Close")));
        b.setMnemonic(KeyEvent.VK_C);

        add(info, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        // pack sizes the window to its panels before it is centred on the screen and shown.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
