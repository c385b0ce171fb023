/*
 * Builds and shows a Swing form for a new T.O.V.A. session, bound to one TestInfo through a
 * JGoodies PresentationModel whose buffered models hold edits until Launch commits them. Before
 * anything is built, and again at Launch, loadUSBInfo checks the USB device for credits and fills
 * the static auditoryAvailable and serial that the form and Launch read. Launch checks the
 * subject's age, commits the buffers, then saves or updates the TestInfo through Hibernate. It
 * then either runs the device test on a background thread (calibration for visual tests,
 * instructions, a repeatable practice run, the real test, results written back) or hands off to
 * test-mode preparation on Windows. save must run before getSessionEvents, because that method
 * compares the device's session id with the one save assigns.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.BufferedValueModel;

import data.EventType;
import data.Prefs;
import data.SubjectInfo;
import data.TestEvent;
import data.TestInfo;
import data.TovaEvent;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import usbd.USBD;

import util.DownloadUpdate;
import util.SmartCalendarFormat;

/**
 * Form for entering a new T.O.V.A. test session and launching it.
 */
public class TestEntryFrame extends JFrame {
    static Logger logger = Logger.getLogger(TestEntryFrame.class);
    /**
     * Shared by the read-only label and the editable field, so the test date is parsed and shown
     * the same way in both modes.
     */
    private static final Format dateFormat = SmartCalendarFormat.getDateTimeInstance(-50);
	/**
	 * Both radio buttons are added to the form only when the device reports auditory support;
	 * otherwise isVisual never reads them.
	 */
	final JRadioButton visual = new JRadioButton("Visual T.O.V.A. Test");
	final JRadioButton auditory = new JRadioButton("Auditory T.O.V.A. Test");

    /**
     * The one record this frame edits: buffered edits reach it only at triggerCommit, and the
     * background test thread later adds the session id, calibration times and events to it.
     */
    final TestInfo test = new TestInfo();

    public Prefs.LaunchOption launchOption = Prefs.getPrefs().getLaunchOption();
    public boolean bootCD = Prefs.getPrefs().getUseBootCD();
    public boolean rebootLater = Prefs.getPrefs().getRebootLater();
    /**
     * Static, so the values from the most recent loadUSBInfo call are shared by every frame; a
     * failed call leaves the previous values in place.
     */
    static boolean auditoryAvailable;
    static String serial;
    /**
     * Its usbTest and rebootLater check boxes decide which path Launch takes.
     */
    final LaunchSettingsFrame lsf = new LaunchSettingsFrame();

    /**
     * Returns true only when the device answers and reports at least one credit; zero or negative
     * credits show a dialog, and any exception shows an ExceptionDialog, both returning false
     * before the statics are touched.
     */
    public static boolean loadUSBInfo() {
        try {
            USBD dongle = new USBD();
            if (dongle.getRemainingCredits() <= 0) {
                JOptionPane.showMessageDialog(null, "Not enough credits to take a test!");
                return false;
            }
            auditoryAvailable = dongle.isAuditory();
            serial = dongle.getSerialNumber();
            return true;
        } catch (Exception ex) {
            new ExceptionDialog(ex, "Can't communicate with the T.O.V.A. USB device!");
            return false;
        }
    }
    
	/**
	 * Fills the date, version and subject on test before the PresentationModel wraps it, so the
	 * buffered models start from those values.
	 */
	public TestEntryFrame(final SubjectInfo subject) {
		super("New T.O.V.A. Test");
        test.setSubject(subject);
        test.setVersion(DownloadUpdate.getCurrentVersion());
        test.setDate(Calendar.getInstance());
        final PresentationModel testModel = new PresentationModel(test);

        // On failure the constructor stops here, leaving the frame empty and never made visible.
        if (!loadUSBInfo()) return;
    	

    	Box fields = Box.createVerticalBox();
        fields.setBorder(new EmptyBorder(6, 6, 6, 6));

        if (auditoryAvailable) {
            JPanel sessionTypes = new JPanel();
            sessionTypes.add(new JLabel("Session type:"));
            sessionTypes.add(visual);
            sessionTypes.add(auditory);
            ButtonGroup types = new ButtonGroup();
            types.add(visual);
            types.add(auditory);
            visual.setSelected(true);
            fields.add(sessionTypes);
        } else {
            // Without auditory support the title is fixed to the visual test, and isVisual always
            // answers true.
            String title = "Visual T.O.V.A. Test";
            setTitle("New " + title);
        }

        Box timeFields = new Box(BoxLayout.LINE_AXIS);
        timeFields.add(new JLabel("Test Date: "));

        JPanel ageFields = new JPanel();
        ageFields.add(new JLabel("Subject's age at Session: "));
        // Age at the buffered test date, which at this point is still the current time set above.
        final JLabel ageLabel = new JLabel(SubjectInfo.ageString(subject.getAge((Calendar) testModel.getBufferedModel("date").getValue())));
        ageFields.add(ageLabel);

        final BufferedValueModel bvm = testModel.getBufferedModel("date");
        // With automatic test time the date is a read-only label, so no listener is needed to keep
        // the age label in step.
        if (Prefs.getPrefs().getAutoTestTime()) {
            timeFields.add(BasicComponentFactory.createLabel(bvm, dateFormat));
        } else {
            timeFields.add(BasicComponentFactory.createFormattedTextField(bvm, dateFormat));
            bvm.addValueChangeListener(new PropertyChangeListener() {
                {
                    // The anonymous class's initializer calls the handler once so the label
                    // matches the field from the start; the handler ignores its event, so null is
                    // acceptable.
                    propertyChange(null);
                }

                public void propertyChange(PropertyChangeEvent e) {
                    ageLabel.setText(SubjectInfo.ageString(subject.getAge((Calendar) bvm.getValue())));
                }
            });
        }
        fields.add(timeFields);
        fields.add(ageFields);

        JPanel subjectFields = new JPanel();
        subjectFields.add(new JLabel("Tester: "));
        JTextField testerText = BasicComponentFactory.createTextField(testModel.getBufferedModel("tester"));
        Dimension dim = testerText.getPreferredSize();
        // Widens the tester field by 200 pixels beyond its natural preferred width.
        dim.width += 200;
        testerText.setPreferredSize(dim);
        subjectFields.add(testerText);
        fields.add(subjectFields);

        List meds = test.getMedications();
        final MedicationPanel medicationPanel = new MedicationPanel(meds);

        JPanel commentPanel = new JPanel(new BorderLayout(5, 5));
        commentPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
        commentPanel.add(new JLabel("Comments:"), BorderLayout.NORTH);
        JTextArea commentsArea = BasicComponentFactory.createTextArea(testModel.getBufferedModel("comments"));
        JScrollPane scrollpane = new JScrollPane(commentsArea);
        commentPanel.add(scrollpane, BorderLayout.CENTER);
        commentsArea.setSize(new Dimension(500, 300));

        JPanel buttons = new JPanel();
        buttons.add(new JButton(new AbstractAction("Options") {
            public void actionPerformed(ActionEvent e) {
                lsf.setVisible(true);
            }
        }));

        buttons.add(new JButton(new AbstractAction("Launch") {
            public void actionPerformed(ActionEvent e) {
                // The auditory limit uses the subject's current age, while the range check below
                // uses the age at the buffered test date.
                if (isVisual() == false) {
                    // Subjects under 6 get no auditory test, whatever format chooseFormat gives
                    // them.
                    if (subject.getAge() < 6) {
                        JOptionPane.showMessageDialog(TestEntryFrame.this, NarrowOptionMessage.get("There is no auditory test available for subjects younger than 6 years."),
                                "Invalid Test Type", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                // Reads the uncommitted buffer, so a test date typed in the field is checked
                // before it reaches test; for example, a date at which the subject is 1.5 is
                // rejected and nothing is committed.
                double age = subject.getAge((Calendar) bvm.getValue());
                // The test is only valid for ages between 2 and 125
                if (age < 2 || age > 125) {
                    JOptionPane.showMessageDialog(TestEntryFrame.this, NarrowOptionMessage.get("The TOVA test is not valid for subjects younger than 2 or older than 125. Perhaps you should verify the subject's Date of Birth and the Test Date/Time. Also, you could have a faulty system clock. "),
                            "Invalid Test Type", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Committing only after both checks pass keeps a rejected launch from changing
                // test.
                testModel.triggerCommit();

                test.setFormat(chooseFormat(subject));
                test.setVisual(isVisual());
                test.setSerial(serial);
                // Re-checks credits just before saving; failing here ends the launch after the
                // commit but before anything is stored.
                if (!loadUSBInfo()) return;
                try {
                    // Session 0 marks a record not yet stored; save assigns the next id, so a
                    // second Launch on the same frame updates that row instead of inserting
                    // another.
                    if (test.getSession() == 0) {
                        save(test);
                    } else {
                        update(test);
                    }
                } catch (Exception ex) {
                    System.err.print("Saving test caused error - " + ex.getMessage());
                    new ExceptionDialog(ex, "Saving test caused error");
                    return;
                }

                if (lsf.usbTest.isSelected()) {
                    // The calibration, practice and test loops sleep and block on dialogs, so they
                    // run off the Swing event thread; this branch returns without disposing the
                    // frame.
                    new Thread() {
                        public void run() {
                            if (test.isVisual()) {
                                startCalibration();
                            } else {
                                startBeforeInstructions();
                            }
                        }
                    }.start();
                    return;
                }

                // Only Windows sends a command, PREPARE when rebooting later and REBOOT otherwise;
                // on Mac OS X and any other system nothing is sent, and the frame is disposed in
                // all these cases.
                String sys = System.getProperty("os.name");
                if (!sys.equals("Mac OS X")) {
                    if (sys.startsWith("Windows")) {
                        String command;
                        if (lsf.rebootLater.isSelected()) {
                            command = "PREPARE";
                        } else {
                            command = "REBOOT";
                        }
                        new ServiceConnectFrame(command, "Preparing for Test mode...");
                    }
                }
                dispose();
            }
        }));
        buttons.add(new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }));

        JPanel footer = new JPanel(new BorderLayout(5, 5));
        footer.add(medicationPanel, BorderLayout.NORTH);
        footer.add(buttons, BorderLayout.SOUTH);

        setLayout(new BorderLayout(5, 5));
        add(fields, BorderLayout.NORTH);
        add(commentPanel, BorderLayout.CENTER);
        add(footer, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(null);
        setVisible(true);
	}

    /**
     * Picks a format from the current age: 4 ≤ age < 6 gives 6, anything else gives 1; for example
     * 5.5 gives 6, while 6.0 and 3.0 give 1.
     */
    private int chooseFormat(SubjectInfo subject) {

        double age = subject.getAge();
        if (age >= 4 && age < 6) {
            return 6;
        }
        return 1;
    }

    /**
     * Treats every test as visual when the device lacks auditory support, whatever the hidden
     * radio buttons hold.
     */
    private boolean isVisual() {
        if (!auditoryAvailable) {
            return true;
        }
        return visual.isSelected();
    }

    /**
     * Shows a three-step monitor, starts calibration and polls once a second until the device
     * leaves CALIBRATING, then continues to the instructions; Cancel stops the device and returns,
     * and a hardware error shows a message and returns, in both cases without going on.
     */
    private void startCalibration() {
        try {
            USBD device = new USBD();
            ProgressMonitor p = new ProgressMonitor(null, "Monitor calibration, hit Cancel to abort.", "<html>Please align the TOVA microswitch to the image on the screen<br>and click the microswitch.",
                0, 3);
            p.setMillisToDecideToPopup(0);
            p.setMillisToPopup(0);
            p.setProgress(1);
            device.startCalibration();
            p.setProgress(2);

            while (true) {
                if (p.isCanceled()) {
                    device.stop();
                    device.getStatusCalibration(); // empty queue
                    p.close();
                    return;
                }

                // One poll per second, so a Cancel click can take about a second to be noticed.
                Thread.sleep(1000);

                if (!device.getStatusErrors().isEmpty()) {
                    showMessage("Hardware error");
                    p.close();
                    return;
                }
                USBD.CalibrationStatus status = device.getStatusCalibration();
                // Any status other than CALIBRATING ends the wait, and the instructions follow,
                // unless Cancel was hit meanwhile: the next pass then aborts.
                if (status != USBD.CalibrationStatus.CALIBRATING && !p.isCanceled()) {
                    break;
                }
            }
            p.setProgress(3);
            p.close();

            startBeforeInstructions();
        } catch (Exception ex) {
            // Any device exception during calibration is reported here and ends the sequence.
            showMessage("Failed to download test specification to the T.O.V.A. device!\n" + ex.getMessage());
        }
    }

    private void startBeforeInstructions() {
        MultimediaInstructions.beforePractice();
        startPracticeTest();
    }

    /**
     * Runs the practice session in a loop until the user accepts its summary, then moves on to the
     * real test; any exception shows a message and stops the sequence.
     */
    private void startPracticeTest() {
        try {
            USBD device = new USBD();
            // String.valueOf turns a null comment or tester into the text "null", so the check
            // never throws; the word FAKE in either field switches the device to fake responses.
            if (String.valueOf(test.getComments()).contains("FAKE") || String.valueOf(test.getTester()).contains("FAKE")) {
                device.fakeResponses(true);
            } else {
                device.fakeResponses(false);
            }
            device.newPracticeSession(test);
            while (true) {
                ProgressMonitor p = new ProgressMonitor(null, "TOVA in progress, hit Cancel to quit early", "Downloading test to USBD...",
                    0, 102);
                p.setMillisToDecideToPopup(0);
                p.setMillisToPopup(0);

                p.setProgress(1);

                device.startPracticeSession("usbd");
                p.setNote("Practice test...");

                monitorUsbdTest(p, device);

                p.setNote("Finished practice test.");
                // The practice reply is a semicolon list of "label,value" entries and needs at
                // least seven; entry 2 is shown "out of" entry 1's value, so values 5 and 8 read
                // "label: 5 out of 8".
                String[] results = device.getPracticeSession().split(";");
                StringBuffer message = new StringBuffer();

                String[] stat = results[0].split(",");
                message.append(stat[0]).append(": ").append(stat[1]).append("\n");

                stat = results[2].split(",");
                message.append(stat[0]).append(": ").append(stat[1]);

                stat = results[1].split(",");
                message.append(" out of ").append(stat[1]).append("\n");

                for (int i = 3; i < 7; i++) {
                    stat = results[i].split(",");
                    message.append(stat[0]).append(": ").append(stat[1]).append("\n");
                }

                // Each stimulus closes the window of the one before: a target with no switch press
                // before the next stimulus is an omission, and a nontarget followed by a press is
                // a commission.
                int targets = 0;
                int responses = 0;
                int commissions = 0;
                int omissions = 0;
                boolean wasTarget = false;
                boolean hadResponse = false;
                long lastStim = 0;
                long sum = 0;
                List<TestEvent> events = getSessionEvents(device);
                for (TestEvent te : events) {
                    if (te.getEvent().equals(TovaEvent.TOVA_AUDITORY_TARGET) || te.getEvent().equals(TovaEvent.TOVA_VISUAL_TARGET)) {
                        if (wasTarget && !hadResponse) {
                            omissions++;
                        }
                        if (!wasTarget && hadResponse) {
                            commissions++;
                        }
                        targets++;
                        wasTarget = true;
                        hadResponse = false;
                        lastStim = te.getTime();
                    } else if (te.getEvent().equals(TovaEvent.TOVA_AUDITORY_NONTARGET) || te.getEvent().equals(TovaEvent.TOVA_VISUAL_NONTARGET)) {
                        if (wasTarget && !hadResponse) {
                            omissions++;
                        }
                        if (!wasTarget && hadResponse) {
                            commissions++;
                        }
                        wasTarget = false;
                        hadResponse = false;
                        lastStim = te.getTime();
                    } else if (te.getEvent().equals(TovaEvent.TOVA_SWITCH1_DOWN)) {
                        // Reaction time since the last stimulus in microseconds, as
                        // getSessionEvents scales times; a press at 1,400,000 after a target at
                        // 1,000,000 gives 400,000.
                        long resp = (te.getTime() - lastStim);
                        String prefix = "";
                        // Only presses after a target add to the average, and each extra press in
                        // the same window adds another response; a press before any stimulus
                        // counts against a time of 0 and becomes a commission at the first
                        // stimulus.
                        if (wasTarget) {
                            prefix = "Correct ";
                            sum += resp;
                            responses++;
                        }
                        hadResponse = true;
                        logger.debug(prefix + "Response: " + resp + "\u00b5s");
                    }
                }
                // Account for the last stimulus
                if (wasTarget && !hadResponse) {
                    omissions++;
                }
                if (!wasTarget && hadResponse) {
                    commissions++;
                }
                if (responses == 0) {
                    responses = 1; // avoid divide by zero
                }
                // Integer division truncates, so a sum of 1,000,001 over 2 responses shows 500000.
                message.append("  Avg response: ").append(sum / responses).append("\u00b5s\n");
                message.append("  Targets: ").append(targets).append("\n");
                message.append("  Omissions: ").append(omissions).append("\n");
                message.append("  Commissions: ").append(commissions).append("\n");

                message.append("\nYes to continue, No to retake the practice test, Cancel to abort");

                // Closed before the modal dialog so the monitor does not stay on screen while the
                // user decides.
                p.close();
                // Cancel ends the sequence, No repeats the practice run, and any other answer,
                // including closing the dialog, continues to the real test.
                int r = JOptionPane.showConfirmDialog(null, message.toString());
                if (r == JOptionPane.CANCEL_OPTION) {
                    return;
                }
                if (r == JOptionPane.NO_OPTION) {
                    continue;
                }
                break;
            }

            startAfterInstructions();
        } catch (Exception ex) {
            showMessage("Failed to download test specification to the T.O.V.A. device!\n" + ex.getMessage());
        }
    }

    private void startAfterInstructions() {
        MultimediaInstructions.afterPractice();
        startTest();

    }

    /**
     * Downloads the session for test, runs it under a monitor, then stores the downloaded events
     * on the saved row; any exception shows a message and nothing is written.
     */
    private void startTest() {
        try {
            ProgressMonitor p = new ProgressMonitor(null, "TOVA in progress, hit Cancel to quit early", "Downloading test to USBD...",
                0, 102);

            USBD device = new USBD();

            p.setMillisToDecideToPopup(0);
            p.setMillisToPopup(0);

            p.setProgress(1);

            device.newSession(test);

            device.startUsbdSession();
            p.setNote("TOVA test...");

            // Returns on finish, on Cancel and on a hardware error alike, and the results are read
            // next in each case.
            monitorUsbdTest(p, device);

            p.setNote("Finished TOVA test. Downloading results...");
            List<TestEvent> events = getSessionEvents(device);
            p.setNote("Writing to database...");
            test.setEvents(events);
            // Updates the row that Launch already saved, which is why save had to run first.
            update(test);
            p.close();
        } catch (Exception ex) {
            showMessage("Failed to download test specification to the T.O.V.A. device!\n" + ex.getMessage());
        }
    }

    private List<TestEvent> getSessionEvents(USBD device) throws Exception {
        Vector<String> results = device.getSession();
        if (!results.get(0).equals("1")) {
            throw new Exception("Bad getsession version " + results.get(0));
        }
        if (results.size() != 6) {
            throw new Exception("Bad getsession format, should be 6 lines, got " + results.size());
        }
        String[] fields = results.get(1).split(",");
        if (fields.length != 5) {
            throw new Exception("Second line format incorrect: " + results.get(1));
        }
        if (Integer.parseInt(fields[0]) != test.getSubject().getSubject()) {
            throw new Exception("Wrong subject id " + fields[0]);
        }
        if (Integer.parseInt(fields[1]) != test.getSession()) {
            throw new Exception("Wrong session id " + fields[1]);
        }
        if (!fields[4].equals(test.getSubject().isMale() ? "m" : "f")) {
            throw new Exception("Subject sex doesn't match: " + fields[4]);
        }

        if (test.isVisual()) {
            List<Integer> calibrationTimes = new ArrayList<Integer>();
            fields = results.get(2).split(",");
            for (String s : fields) {
                // Seconds become whole microseconds, truncated by the cast; "0.0125" gives 12500.
                int time = (int) (Float.parseFloat(s) * 1E06);
                calibrationTimes.add(time);
            }
            test.setCalibrationTimes(calibrationTimes);
        }

        fields = results.get(3).split(",");

        List<EventType> eventTypes = new ArrayList<EventType>();
        for (String code : fields) {
            eventTypes.add(TestInfo.findEvent(code));
        }
        List<TestEvent> events = new ArrayList<TestEvent>();
        long time = 0;
        fields = results.get(5).split(";");
        for (String strEvent : fields) {
            String[] pair = strEvent.split(",");
            // Deltas accumulate into absolute times: "0.5,0;0.25,1" gives events at 500,000 and
            // 750,000 microseconds.
            long delta = (long) (Float.parseFloat(pair[0]) * 1E06);
            time += delta;
            try {
                events.add(new TestEvent(time, eventTypes.get(Integer.parseInt(pair[1]))));
            } catch (Exception e) {
                logger.debug("Unknown event ignored: " + pair[1] + "@" + time);
            }
        }
        return events;
    }

    /**
     * Polls the device once a second and returns on Cancel, on a hardware error or on FINISHED;
     * progress codes shift by one, so within the monitor's 0 to 102 range a code of 100 shows as
     * 101.
     */
    private void monitorUsbdTest(ProgressMonitor p, USBD device) throws Exception, InterruptedException {
        while (true) {
            if (p.isCanceled()) {
                device.stop();
                device.getStatusSessionStatus(); // empty queue
                return;
            }

            Thread.sleep(1000);

            if (!device.getStatusErrors().isEmpty()) {
                showMessage("Hardware error");
                return;
            }
            USBD.SessionStatus status = device.getStatusSessionStatus();
            if (status == USBD.SessionStatus.PROGRESS) {
                p.setProgress(device.getStatusCode() + 1);
            }
            if (status == USBD.SessionStatus.FINISHED) {
                return;
            }
        }
    }

    /**
     * Posts the dialog to the Swing event thread because the test thread calls this.
     */
    void showMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(null, message);
            }
        });
    }

    /**
     * Assigns the next session number as the current maximum plus one, or 1 when the table is
     * empty (maximum 41 gives 42), then inserts the record in the same transaction.
     */
    @Transactional
    private void save(TestInfo testInfo) {
        Session session = TransactionalAspect.getCurrentSession();
        Query q = session.createQuery("select max(session) from SessionInfo");
        Integer maxSession = (Integer) q.uniqueResult();
        if (maxSession != null) {
            testInfo.setSession(maxSession + 1);
        } else {
            testInfo.setSession(1);
        }
        session.save(testInfo);
    }

    /**
     * Writes the record's current state, including any events set on it, over the row that save
     * inserted.
     */
    @Transactional
    private void update(TestInfo testInfo) {
        Session session = TransactionalAspect.getCurrentSession();
        session.update(testInfo);
    }
}
