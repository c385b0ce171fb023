/*
 * Builds a Swing window where the user fills in contact details and a problem description, then
 * previews, exports or uploads a support request. Each text field and area is registered in a map
 * under its label, and collectFieldInfo walks those maps to produce "name=value" lines. When the
 * checkbox is ticked, device data read through USBD and three log files are added: the JUI log
 * taken from the log4j "file" appender, a service log that the service writes into a temp file,
 * and an install log in the temp directory. Send passes strings and files to MultipartFileUpload,
 * Export writes everything as one text file, and Preview only displays it.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

import usbd.USBD;
import usbd.USBDDeviceMissingException;

import util.MultipartFileUpload;
import util.ServiceConnect;

public class TechSupportFrame extends JFrame {
    /**
     * Read by all three button actions when they run; it is assigned near the end of the
     * constructor, which is fine because the actions only read it when clicked.
     */
    JCheckBox sendLogs;
    /**
     * Reused as a scratch reference: each new label assigned here is the one the following
     * setLabelFor pairs with its field.
     */
    JLabel label;
    static Logger logger = Logger.getLogger(TechSupportFrame.class);
    /**
     * Keys double as the printed names in collectFieldInfo. HashMap keeps no order, so the report
     * lines may come out in any order, and putting the same key twice replaces the earlier field.
     */
    HashMap<String, JTextField> textFields = new HashMap<String, JTextField>();
    HashMap<String, JTextArea> textAreas = new HashMap<String, JTextArea>();

    /**
     * The constructor builds the whole layout, then packs, centers and shows the frame itself, so
     * callers need only construct it.
     */
    public TechSupportFrame() {
        super("Contact Technical Support");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // This preferred size is what pack uses for the initial window size.
        setPreferredSize(new Dimension(500, 500));

        JScrollPane scrollPane;
        JTextArea ta;
        JButton b;

        //
        // Upper Panel
        //
        // -- Contact panel
        JPanel contactInfo = new JPanel();
        // Each contact row is a horizontal box; left alignment keeps these rows flush with the
        // scroll panes inside the vertical upper box.
        contactInfo.setLayout(new BoxLayout(contactInfo, BoxLayout.X_AXIS));
        contactInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
        contactInfo.add(label = new JLabel("Contact name"));
        contactInfo.add(Box.createRigidArea(new Dimension(5, 0)));
        JTextField contactName = new JTextField(40);
        label.setLabelFor(contactName);
        contactInfo.add(contactName);
        textFields.put("Contact name", contactName);
        contactInfo.add(Box.createRigidArea(new Dimension(20, 0)));
        contactInfo.add(label = new JLabel("Contact phone"));
        contactInfo.add(Box.createRigidArea(new Dimension(5, 0)));
        JTextField contactPhone = new JTextField(15);
        label.setLabelFor(contactPhone);
        contactInfo.add(contactPhone);
        textFields.put("Contact phone", contactPhone);
        JPanel contactInfo2 = new JPanel();
        contactInfo2.setLayout(new BoxLayout(contactInfo2, BoxLayout.X_AXIS));
        contactInfo2.setAlignmentX(Component.LEFT_ALIGNMENT);
        contactInfo2.add(label = new JLabel("Contact email"));
        contactInfo2.add(Box.createRigidArea(new Dimension(5, 0)));
        JTextField contactEmail = new JTextField(30);
        label.setLabelFor(contactEmail);
        contactInfo2.add(contactEmail);
        textFields.put("Contact email", contactEmail);
        contactInfo2.add(Box.createRigidArea(new Dimension(20, 0)));
        contactInfo2.add(label = new JLabel("ATTN"));
        contactInfo2.add(Box.createRigidArea(new Dimension(5, 0)));
        JTextField attn = new JTextField(30);
        label.setLabelFor(attn);
        contactInfo2.add(attn);
        textFields.put("ATTN", attn);

        Box upperPanel = Box.createVerticalBox();
        upperPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

        upperPanel.add(new JLabel(
            "<html>T.O.V.A. Technical Support is always free, and here you can contact tech support at the press of a button. " +
            "This system must be connected to the internet to send your support request, or you can export the information and send it by your own means " +
            "(copy it to another system and email from there, for instance.).</html>"));

        upperPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        upperPanel.add(new JLabel(
            "<html>The best tech support tool we " +
            "have is information. Therefore, the TOVA collects information about your " +
            "system's configuration and any errors that may have occurred, etc. Because we also respect " +
            "your privacy, we will not send this information without your consent. Please uncheck the box " +
            "below if you do not want to send technical information with your support request.</html>"));

        upperPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        upperPanel.add(contactInfo);

        upperPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        upperPanel.add(contactInfo2);

        upperPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        upperPanel.add(new JLabel(
                "<html>Problem - a simple summary of the problems or questions you have</html>"));
        upperPanel.add(scrollPane = new JScrollPane(ta = new JTextArea()));
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Keeps the Problem area at least 40 pixels tall while reusing the default minimum width,
        // so the vertical box cannot squeeze it out of view.
        scrollPane.setMinimumSize(new Dimension(scrollPane.getMinimumSize().width, 40));
        ta.setRows(2);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        textAreas.put("Problem", ta);

        upperPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        upperPanel.add(new JLabel(
                "<html>Details - as much information you can give us, error messages, background, history, theories, etc.</html>"));

        // The Details area sits in the CENTER region, so it takes whatever height is left between
        // the upper and lower panels and grows with the window.
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
        centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        centerPanel.add(scrollPane = new JScrollPane(ta = new JTextArea()));
        centerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        textAreas.put("Details", ta);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        // Field text is always sent; with the checkbox ticked, device info is added and each log
        // is tried on its own, so a failing log only adds a note line and the other logs still go.
        buttonPanel.add(b = new JButton(new AbstractAction("Send") {
            public void actionPerformed(ActionEvent e) {
                ArrayList<File> files = new ArrayList<File>();
                ArrayList<String> text = new ArrayList<String>();
                text.add(collectFieldInfo());
                if (sendLogs.isSelected()) {
                    text.add(getDeviceInfo());
                    try {
                        // getInstallLog does not check that the file exists, so the install log is
                        // added even when absent, and what happens then is up to the upload.
                        files.add( getPTEServiceLog() );
                    } catch (Exception ex) {
                        text.add("Unable to include PTE Service Log:\n '" + ex.getMessage() + "'");
                    }
                    try {
                        files.add( getJUILog() );
                    } catch (Exception ex) {
                        text.add("Unable to include JUI Log:\n '" + ex.getMessage() + "'");
                    }
                    try {
                        files.add( getInstallLog() );
                    } catch (Exception ex) {
                        text.add("Unable to include Install Log:\n '" + ex.getMessage() + "'");
                    }
                }
                
                // The upload is called directly on the event thread and its returned string is
                // shown in a new window; this request frame is disposed afterwards.
                displayText("Tech Support server response", new MultipartFileUpload().Upload(text.toArray(new String[text.size()]), files.toArray(new File[files.size()])));
                dispose();
            }
        }));

        // Mnemonics give Alt+S, Alt+E and Alt+C shortcuts for the three buttons.
        b.setMnemonic(KeyEvent.VK_S);
        buttonPanel.add(b = new JButton(new AbstractAction("Export support request") {
            public void actionPerformed(ActionEvent e) {
                String text;
                // Unlike Send, Export inlines the log contents into one text, so the saved file
                // carries everything without attachments.
                if (sendLogs.isSelected()) {
                    text = collectAllInfo();
                } else {
                    text = collectFieldInfo();
                }
                
                JFileChooser filechooser = new JFileChooser();
                
                // A null parent centers the dialog on screen; cancelling returns early and leaves
                // this frame open with its contents intact.
                int result = filechooser.showSaveDialog(null);
                if (result != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                File file = filechooser.getSelectedFile();

                try {
                    if (file == null)
                        throw new IllegalArgumentException("File should not be null.");
                    // The writer is closed even if write throws; the frame is still disposed after
                    // the error dialog.
                    try (Writer output = new BufferedWriter(new FileWriter(file))) {
                        output.write(text);
                    }
                } catch (Exception ex) {
                    // Any write failure is reported in a dialog, and the frame is still disposed
                    // afterwards.
                    new ExceptionDialog(ex);
                }
                dispose();
            }
        }));
        b.setMnemonic(KeyEvent.VK_E);

        buttonPanel.add(b = new JButton(new DisposeAction(this, "Cancel")));
        b.setMnemonic(KeyEvent.VK_C);

        JPanel sendLogsPanel = new JPanel();
        sendLogsPanel.setLayout(new BoxLayout(sendLogsPanel, BoxLayout.X_AXIS));
        sendLogsPanel.add(sendLogs = new JCheckBox("Send error logs, system information with report"));

        // Preview builds the same text Export would save and shows it without closing the request
        // window, so the user can check before sending.
        sendLogsPanel.add( new JButton(new AbstractAction("Preview") {
            public void actionPerformed(ActionEvent e) {
                String text;
                if (sendLogs.isSelected()) {
                    text = collectAllInfo();
                } else {
                    text = collectFieldInfo();
                }
                displayText("Preview support request", text);
            }
        }));
        
        JPanel lowerPanel = new JPanel();
        lowerPanel.setLayout(new BoxLayout(lowerPanel, BoxLayout.Y_AXIS));

        lowerPanel.add(sendLogsPanel);
        lowerPanel.add(buttonPanel);

        add(upperPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
        add(lowerPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
    
    /**
     * Closes the reader, and with it the stream, whether or not reading succeeds.
     */
    private static String readString(InputStream in, String charset) throws IOException {
        // Reads in 8192-character chunks until read signals end of stream; for example a
        // 20000-character log arrives as 8192, 8192 and 3616 characters.
        try (Reader r = new InputStreamReader(in, charset)) {
            char[] data = new char[8192];
            StringBuilder buf = new StringBuilder();
            int n = 0;
            while( ( n = r.read(data)) > 0)
                buf.append(data,0,n);
            return buf.toString();
        }
    }

    
    /**
     * Starts from a fixed header and adds one line per registered field, fields before areas; an
     * empty field still yields a line such as "ATTN=" with nothing after the equals sign.
     */
    protected String collectFieldInfo() {
        String text = "Support Info\n";

        for (String fieldName : textFields.keySet()) {
            text += "\n" + fieldName + "=" + textFields.get(fieldName).getText();
        }
        for (String fieldName : textAreas.keySet()) {
            text += "\n" + fieldName + "=" + textAreas.get(fieldName).getText();
        }
        return text;
    }
    
    /**
     * Appends as it goes, so if a later device call throws, the lines already gathered stay and
     * the failure note follows them.
     */
    private String getDeviceInfo() {
        StringBuilder text = new StringBuilder();

        try {
            USBD usbd = new USBD();
            text.append("\nUser type: " + usbd.getUserType().toString()); 

            Vector<USBD.DeviceVersion> device = usbd.getAttachedDeviceList();

            text.append("\nDevice version(s):");
            for (int i = 0; i < device.size(); i++) {
                text.append("\n" + device.get(i).toString());
            }

            long credits = usbd.getRemainingCredits();
            text.append("\nSerial number:" + usbd.getSerialNumber());
            text.append("\n" + credits + " credits remaining");

            // Sends the "getstatus" terminal command and appends each returned line as-is.
            Vector<String> stati = usbd.sendTerminalCommand("getstatus");
            for (int i = 0; i < stati.size(); i++) {
                text.append("\n" + stati.get(i));
            }

        } catch (USBDDeviceMissingException e) {
            // A missing device gets its own message; any other failure falls through to the
            // generic one below.
            text.append("\n\nNo T.O.V.A. device detected.");
        } catch (Exception e) {
            text.append("\n\nFailed to reach USB device.");
        }
        return text.toString();
    }

    /**
     * Sections are separated by dashed lines in a fixed order: fields, device, JUI log, service
     * log, install log. Each log is read fully into memory as UTF-8 and a failed section is
     * replaced by its error text, so the method always returns a string.
     */
    private String collectAllInfo() {
        String text = collectFieldInfo();
        text += "\n\n-----------------\n";

        text += getDeviceInfo();
        
        text += "\n\n-----------------\n";

        try {
            File logFile = getJUILog();
            if (logFile == null)
                throw new FileNotFoundException();
            text += ("JUI Logfile - '" + logFile.getName() + "'");

            text += "\n\n" + readString(new FileInputStream(logFile), "UTF-8");
        } catch (FileNotFoundException ex) {
            // Reached when the log file cannot be opened, or when getJUILog finds no "file"
            // appender; that exception's message ends up in the report.
            text += ("Log file was not found.\n\n" + ex.getMessage());
        } catch (IOException ex) {
            text += ("Log file could not be read.\n\n" + ex.getMessage());
        } catch (Exception ex) {
            // Covers other failures, for example a ClassCastException if the "file" appender is
            // not a FileAppender.
            text += ex.getMessage();
        }

        text += "\n\n-----------------\n";

        try {
            File logFile = getPTEServiceLog();
            if (logFile == null)
                throw new FileNotFoundException();
            text += ("Service Logfile - '" + logFile.getName() + "'");

            text += "\n\n" + readString(new FileInputStream(logFile), "UTF-8");
        } catch (IOException ex) {
            text += ("Log file could not be read.\n\n" + ex.getMessage());
        } catch (Exception ex) {
            // Also catches the exception thrown when the service does not answer "DONE", adding
            // its message to the report.
            text += ex.getMessage();
        }

        text += "\n\n-----------------\n";

        try {
            File logFile = getInstallLog();
            if (logFile == null)
                throw new FileNotFoundException();
            text += ("Install Logfile - '" + logFile.getName() + "'");

            text += "\n\n" + readString(new FileInputStream(logFile), "UTF-8");
        } catch (IOException ex) {
            text += ("Log file could not be read.\n\n" + ex.getMessage());
        } catch (Exception ex) {
            text += ex.getMessage();
        }

        return text;
    }
    
    /**
     * Opens a new, independent read-only window on every call. Its final size comes from pack,
     * which measures the 40-row by 100-column text area through the scroll pane.
     */
    protected void displayText(String title, String text) {
        JFrame previewFrame = new JFrame(title);
        JTextArea ta = new JTextArea(40, 100);
        ta.setEditable(false);
        ta.setText(text);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        JScrollPane sp = new JScrollPane(ta);
        sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        previewFrame.add(sp);
        previewFrame.setSize(300, 300);
        previewFrame.pack();
        previewFrame.setLocationRelativeTo(null);
        previewFrame.setVisible(true);
    }
    /**
     * Builds a path in the JVM temp directory without checking that the file exists. For example,
     * a temp dir of "C:\Temp" becomes "C:\Temp\TOVA8Install.log", while "C:\Temp\" already ends in
     * a backslash and gets no extra separator.
     */
    private File getInstallLog()
            throws Exception {
        String tempDir = System.getProperty("java.io.tmpdir");

        if (!tempDir.endsWith("\\")) {
            tempDir += System.getProperty("file.separator");
        }

        return new File(tempDir+"TOVA8Install.log");
    }

    private File getJUILog() throws Exception {
        // Looks up the root logger's appender named "file"; if there is none, the
        // FileNotFoundException message explains that JUI logging is off.
        FileAppender fa = (FileAppender) Logger.getRootLogger().getAppender("file");
        if (fa == null) {
            throw new FileNotFoundException("JUI logging is disabled.");
        }
        return new File(fa.getFile());
    }

    // Asks the service to write its log into a fresh temp file
    private File getPTEServiceLog() throws Exception {
        // A new temp file is created on every call, so Preview, Export and Send each produce their
        // own PTESvc file; each is deleted when the program exits.
        File file = File.createTempFile("PTESvc", ".log");
        file.deleteOnExit();
        // The command is "GETLOG" followed directly by the absolute temp path with no separator;
        // any reply other than exactly "DONE" is treated as failure.
        String response = new ServiceConnect().SendCommand("GETLOG"+file.getAbsolutePath());
        if (!response.equals("DONE")) {
            throw new Exception("Could not read PTE Activation Service log.");
        }
        return file;
    }
}
