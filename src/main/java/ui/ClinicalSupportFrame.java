/*
 * Builds a form with three contact fields and a wrapped question area, and shows it on
 * construction. On Send, the fields are joined into one plain-text message and handed to
 * MultipartFileUpload. The returned string is shown in a narrow wrapped message box, and then the
 * window closes. Cancel closes the window without sending. The fields are final locals so that the
 * Send action's anonymous class can read them when pressed.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import util.MultipartFileUpload;

/**
 * Sends a clinical question with the contact details to the support server and shows its answer.
 */
public class ClinicalSupportFrame extends JFrame {

    public ClinicalSupportFrame() {
        super("Contact Clinical Support");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // The frame's preferred size of 500 by 400 is what pack uses below, so the question area
        // gets room instead of shrinking to fit its empty text.
        setPreferredSize(new Dimension(500, 400));

        JButton b;
        final JTextField contactName = new JTextField(30);
        final JTextField contactPhone = new JTextField(30);
        final JTextField contactEmail = new JTextField(30);
        final JTextArea question = new JTextArea();
        question.setLineWrap(true);
        question.setWrapStyleWord(true);

        LabelledPanel contactInfo = new LabelledPanel();
        contactInfo.add("Contact name", contactName);
        contactInfo.add("Contact phone", contactPhone);
        contactInfo.add("Contact email", contactEmail);
        // A JLabel defaults to left alignment and a JPanel to centre, so without this the form
        // would sit offset from the labels in the vertical box.
        contactInfo.setAlignmentX(Component.LEFT_ALIGNMENT);

        Box upperPanel = Box.createVerticalBox();
        // The upper box has no bottom padding and the center panel no top padding, so the Question
        // label sits directly above its text area.
        upperPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        upperPanel.add(new JLabel(
            "<html>Ask our clinical staff about administering the test or interpreting results. " +
            "This system must be connected to the internet to send your question.</html>"));
        upperPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        upperPanel.add(contactInfo);
        upperPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        upperPanel.add(new JLabel("Question"));

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        centerPanel.add(new JScrollPane(question));

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(b = new JButton(new AbstractAction("Send") {
            public void actionPerformed(ActionEvent e) {
                // After a header line and a blank line, each line is key=value; for example, a
                // phone field holding 555 gives "Contact phone=555". The question goes last and is
                // not escaped, so its own line breaks carry into the message.
                String text = "Clinical Support"
                    + "\n\nContact name=" + contactName.getText()
                    + "\nContact phone=" + contactPhone.getText()
                    + "\nContact email=" + contactEmail.getText()
                    + "\nQuestion=" + question.getText();
                // Whatever string comes back is shown as it is. The dialog is modal, so the window
                // closes only after the user dismisses it, whether the reply reports success or
                // not.
                String response = new MultipartFileUpload().Upload(text);
                JOptionPane.showMessageDialog(ClinicalSupportFrame.this, NarrowOptionMessage.get(response),
                    "Clinical Support server response", JOptionPane.INFORMATION_MESSAGE);
                dispose();
            }
        }));
        b.setMnemonic(KeyEvent.VK_S);
        buttonPanel.add(b = new JButton(new DisposeAction(this, "Cancel")));
        b.setMnemonic(KeyEvent.VK_C);

        add(upperPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
