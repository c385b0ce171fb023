package ui;

import data.FieldDef;
import data.SessionInfo;
import data.SessionSettings;
import data.SubjectInfo;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import file.InvalidTova7FileException;
import file.Tova7File;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.xml.sax.InputSource;

import reports.ImportTova8Handler;

/**
 * Action to import one or more TOVA 7, TOVA XML or zipped TOVA XML files.
 */

public class ImportAction extends AbstractAction {
    static Logger logger = Logger.getLogger(ImportAction.class);
    private final JFileChooser filechooser = new JFileChooser();
    private final Component parent;
    private final ResolveDuplicatesFrame dupsFrame = new ResolveDuplicatesFrame();

    public ImportAction(final String name, final Component parent) {
        super(name);
        this.filechooser.setMultiSelectionEnabled(true);
        this.parent = parent;
    }

    public void actionPerformed(final ActionEvent e) {
        final String name = (String)this.getValue(Action.NAME);
        final int result = this.filechooser.showDialog(this.parent, name);
        if (result != JFileChooser.APPROVE_OPTION)
            return;

        File[] files = this.filechooser.getSelectedFiles();
        if (files.length == 0) {
            final File file = this.filechooser.getSelectedFile();
            if (file == null)
                return;
            files = new File[] { file };
        }

        this.handleFiles(files);
    }

    /**
     * Imports run on a background thread so the Swing event thread stays responsive; progress
     * counts whole files, from 0 up to files.length.
     */
    private void handleFiles(final File[] files) {
        final ProgressMonitor progress = new ProgressMonitor(this.parent, "Importing TOVA 7 files", "Setting up...", 0, files.length);
        progress.setProgress(0);
        progress.setMillisToDecideToPopup(0);
        progress.setMillisToPopup(0);

        // Applied once for the whole batch, before any file is parsed.
        Tova7File.useAnticipatoryTime(SessionSettings.DEFAULT_ANTICIPATORY_TIME);

        // Looked up here, before the worker thread starts, so every file in the batch shares the
        // same two field definitions; either may be null when no definition with that name exists.
        final FieldDef weightField = this.findField("Weight");
        final FieldDef heightField = this.findField("Height");

        new Thread() {
            public void run() {
                // Counts completed files on the event thread; each invokeLater of this one
                // instance advances the bar by exactly one.
                final Runnable done = new Runnable() {
                    private int current = 0;
                    public void run() {
                        progress.setProgress(++this.current);
                    }
                };

                for (final File file: files) {
                    // Cancel is only checked between files, so the file being read always finishes
                    // before the loop stops.
                    if (progress.isCanceled())
                        break;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            progress.setNote("Reading " + file.getName() + "...");
                        }
                    });
                    handleFile(file, weightField, heightField);
                    SwingUtilities.invokeLater(done);
                }

                // Runs even after a cancel, so problems gathered from the files already read are
                // still handed over.
                dupsFrame.finished();
            }
        }.start();
    }

    @Transactional
    private FieldDef findField(String name) {
        Session s = TransactionalAspect.getCurrentSession();
        Criteria c = s.createCriteria("SessionFieldDef");
        c.add(Restrictions.eq("name", name));
        return (FieldDef)c.uniqueResult();
    }

    //
    // Leading bytes identifying each importable file format.
    //
    private static byte[] tova7Cookie = "TO".getBytes();
    private static byte[] tova8Cookie = "<?".getBytes();
    private static byte[] zipCookie = "PK".getBytes();

    /**
     * Picks the parser from the first two bytes; a file matching none of the three cookies is
     * skipped without any message.
     */
    private void handleFile(final File file, final FieldDef weightField, final FieldDef heightField) {
        InputStream in;
        byte[] cookie = new byte[2];
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            // The mark and reset rewind the stream, so the parser still sees the cookie bytes as
            // the start of its input.
            in.mark(cookie.length);
            // A file shorter than two bytes leaves zeros in the cookie, which match no format.
            in.read(cookie);
            in.reset();
        } catch (final FileNotFoundException fnf) {
            new ExceptionDialog(fnf, "Error importing '" + file.getName() + "'.");
            return;
        } catch (final IOException io) {
            new ExceptionDialog(io, "Error importing '" + file.getName() + "'.");
            return;
        }

        if (Arrays.equals(cookie, tova7Cookie)) {
            try {
                final TestInfo test = new Tova7File(in, weightField, heightField).getTestInfo();
                this.handleTest(test);
            } catch (final InvalidTova7FileException | IllegalArgumentException e) {
                new ExceptionDialog(e, "TOVA 7 file '" + file.getName() + "' is not importable.");
            } catch (final IOException e) {
                new ExceptionDialog(e, "Error reading '" + file.getName() + "'.");
            }
        } else if (Arrays.equals(cookie, tova8Cookie)) {
            final ImportTova8Handler tova8 = new ImportTova8Handler();
            // One XML document may hold several tests; each is deduplicated and saved on its own.
            final List<TestInfo> tests = tova8.importSource(new SAXSource(new InputSource(in)));
            for (final TestInfo test: tests)
                this.handleTest(test);
        } else if (Arrays.equals(cookie, zipCookie)) {
            final ImportTova8Handler tova8 = new ImportTova8Handler();
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry entry = null;
            try {
                // Position the stream at the first entry of the archive; an empty archive has none.
                entry = zin.getNextEntry();
            } catch (IOException e) {
                new ExceptionDialog(e, "Error importing '" + file.getName() + "'.");
            }
            // Parsing starts at whatever entry the stream is positioned on, so the archive's first
            // entry is the one read. An archive with no entry, or whose entry cannot be read, gives
            // no tests.
            final List<TestInfo> tests = entry == null ? Collections.<TestInfo>emptyList()
                : tova8.importSource(new SAXSource(new InputSource(zin)));
            for (final TestInfo test: tests)
                this.handleTest(test);
        }
        try {
            in.close();
        } catch (final IOException e) {
            // Everything needed was already read from the file.
        }
    }

    /**
     * A duplicate is dropped quietly; an exact subject match reuses the stored subject; any other
     * near match is deferred to the user through the duplicates frame.
     */
    @Transactional
    private void handleTest(final TestInfo test) {
        final Session s = TransactionalAspect.getCurrentSession();

        if (isDuplicateTest(test)) {
            System.err.println("Load: ignoring duplicate test");
            return;
        }

        final SubjectInfo subject = test.getSubject();
        storeFields(s, "SessionFieldDef", test.getCustomFields());
        storeFields(s, "SubjectFieldDef", subject.getCustomFields());
        final List<SubjectInfo> matches = ResolveDuplicatesFrame.candidateMatches(subject);
        if (matches.isEmpty()) {
            // No duplicates/collisions found, so we can proceed as if
            // everything were fine.
            s.save(subject);
            s.save(test);
        } else {
            // There were subjects in the database that were either identical
            // or colliding with the one we were trying to import.
            // Let's determine if we have an identity match; if so, use that.
            // Otherwise, we drop all the candidates into the duplicates
            // resolving form and let the user deal with it.
            final SubjectInfo ident_subject = findMatchingSubject(subject, matches);
            if (ident_subject != null) {
                test.setSubject(ident_subject);
                s.save(test);
            } else {
                this.dupsFrame.addProblem(test, matches);
            }
        }
    }

    /**
     * Custom fields read from a file carry only their names: keep each value under the stored field
     * of that name, storing the field when there is none yet.
     */
    private static void storeFields(final Session s, final String entity, final Map<FieldDef, String> values) {
        final Map<FieldDef, String> read = new HashMap<FieldDef, String>(values);
        values.clear();
        for (final Map.Entry<FieldDef, String> value : read.entrySet()) {
            FieldDef field = (FieldDef)s.createCriteria(entity)
                .add(Restrictions.eq("name", value.getKey().getName())).uniqueResult();
            if (field == null) {
                field = new FieldDef(value.getKey().getName());
                s.save(entity, field);
            }
            values.put(field, value.getValue());
        }
    }

    /**
     * A test counts as a duplicate when a stored session falls in the same whole second and its
     * subject matches exactly. For example, 12:00:00.750 is truncated to 12:00:00.000, so the
     * range searched runs from 12:00:00 up to, but not including, 12:00:01.
     */
    private static boolean isDuplicateTest(final TestInfo test) {
        final long ms = (test.getDate().getTimeInMillis() / 1000) * 1000;
        final Calendar lo = new GregorianCalendar();
        final Calendar hi = new GregorianCalendar();
        lo.setTimeInMillis(ms);
        hi.setTimeInMillis(ms + 1000);
        final Session s = TransactionalAspect.getCurrentSession();
        final List<SubjectInfo> subjects = s.createCriteria(SessionInfo.class)
            .add(Restrictions.ge("date", lo)).add(Restrictions.lt("date", hi))
            .setProjection(Projections.property("subject"))
            .list();
        if (subjects == null || subjects.isEmpty())
            return false;
        final SubjectInfo match = findMatchingSubject(test.getSubject(), subjects);
        if (match == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * All of last name, first name, birth date, sex and subject number must agree, and the first
     * candidate that agrees wins. A null birth date or subject number on a candidate throws here.
     */
    private static SubjectInfo findMatchingSubject(final SubjectInfo loaded_subject, final List<SubjectInfo> subjects) {
        for (final SubjectInfo subject: subjects) {
            if (nameMatches(subject.getLastName(), loaded_subject.getLastName())
                    && nameMatches(subject.getFirstName(), loaded_subject.getFirstName())
                    && subject.getBirthDate().equals(loaded_subject.getBirthDate())
                    && subject.isMale() == loaded_subject.isMale()
                    && subject.getSubject().intValue() == loaded_subject.getSubject().intValue()) {
                // Jackpot.
                return subject;
            }
        }
        return null;
    }

    /**
     * Two nulls count as equal, but null never matches an empty string; the comparison is
     * case-sensitive.
     */
    private static boolean nameMatches(final String name1, final String name2) {
        if (name1 == null && name2 == null)
            return true;
        if (name1 == null || name2 == null)
            return false;
        return name1.equals(name2);
    }
}
