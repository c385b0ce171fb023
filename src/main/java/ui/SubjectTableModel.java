/*
 * Table model over SubjectInfo rows, loaded through Hibernate queries on the shared QueryThread,
 * which also turns free-text search into a query criterion. setSearchTerm splits the text on
 * spaces and ORs together one criterion per word. A word that parses as a date matches a birth
 * date or any session on that day; any other word matches name parts, subject number and custom
 * field text. The model registers with SubjectTestModel so that subject changes re-run the query,
 * and getChild builds the SubjectBox for an expanded row.
 */
package ui;

import data.Prefs;
import data.SessionInfo;
import data.SubjectInfo;

import db.HibernateQueryTableModel;
import db.QueryThread;
import db.SubjectTestListener;
import db.SubjectTestModel;

import java.awt.Component;
import java.text.ParseException;
import java.util.Calendar;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.type.StringType;

import util.SmartCalendarFormat;

/**
 * Model for the <code>JTable</code> displaying the collection
 * of {@link SubjectInfo}.
 */
public class SubjectTableModel extends HibernateQueryTableModel<SubjectInfo> implements
        SubjectTestListener, HierarchicalTableModel {
    private static final SmartCalendarFormat dateFormat =
            SmartCalendarFormat.getDateInstance(-1);

    public SubjectTableModel(final QueryThread queries) {
        super(SubjectInfo.class, queries, "subject", "lastName", "firstName",
                "middleName", "birthDate", "male");

        final String[] columns = Prefs.getPrefs().getSubjectColumns();
        boolean name = false;
        // Initial sort: column 1 if the preferred subject columns include lastName, otherwise
        // column 0. For example, {"subject", "lastName"} gives sort(1).
        for (final String c : columns) {
            if (c.equals("lastName")) {
                name = true;
                break;
            }
        }
        sort(name ? 1 : 0);

        // With this registration, fireSubjectsChanged below reloads the list whenever subjects
        // change.
        SubjectTestModel.getInstance().addListener(this);
    }

    public Component getChild(final int row) {
        // Each call builds a new SubjectBox that shares this model's query thread.
        return new SubjectBox(getRow(row), queries);
    }

    public void setSearchTerm(String term) {
        // A null or blank term clears the criterion instead of building an empty disjunction.
        term = term == null ? "" : term.trim();
        if (term.length() == 0) {
            setCriterion(null);
            return;
        }

        final Disjunction d = Restrictions.disjunction();
        // Consecutive spaces produce empty words, which createCriteria turns into null so they are
        // skipped. For example, "smith  42" yields "smith", "" and "42". Because the term is
        // trimmed and non-empty, at least one word always adds a criterion.
        for (final String t : term.split(" ")) {
            final Criterion c = createCriteria(t);
            if (c != null) {
                d.add(c);
            }
        }
        setCriterion(d);
    }

    private static Criterion createCriteria(String term) {
        if (term == null) {
            return null;
        }
        term = term.trim();
        if (term.length() == 0) {
            return null;
        }

        try {
            final Calendar date = dateFormat.parseObject(term);
            final Calendar end = (Calendar) date.clone();
            // The end point is one day after the parsed value, so sessions from that value up to
            // the same time next day match.
            end.add(Calendar.DATE, 1);

            final DetachedCriteria s = DetachedCriteria.forClass(SessionInfo.class)
                    .setProjection(Projections.property("subject"))
                    .add(Restrictions.between("date", date, end));

            // Birth date must equal the parsed value exactly, while sessions only need to fall
            // within the day range.
            return Restrictions.disjunction()
                    .add(Restrictions.eq("birthDate", date))
                    .add(Subqueries.propertyIn("id", s));
        } catch (final ParseException e) {
            // A word that is not a date matches any name part case-insensitively as a substring.
            final Junction or = Restrictions.disjunction()
                    .add(Restrictions.ilike("lastName", term, MatchMode.ANYWHERE))
                    .add(Restrictions.ilike("firstName", term, MatchMode.ANYWHERE))
                    .add(Restrictions.ilike("middleName", term, MatchMode.ANYWHERE));
            try {
                // A numeric word also matches the subject number exactly. For example, "42" finds
                // subject 42 as well as names containing "42".
                or.add(Restrictions.eq("subject", Integer.parseInt(term)));
            } catch (final NumberFormatException e1) {
                // Don't match by subject ID if the term isn't
                // a valid integer.
            }
            // These are raw SQL substring matches on custom field text of the subject or of any of
            // its sessions. The word is bound as a parameter, so % or _ typed in it act as LIKE
            // wildcards.
            or.add(Restrictions.sqlRestriction("subjectid in (select subjectid from customFields"
                    + " where elt like ?)", "%" + term + "%", new StringType()));
            or.add(Restrictions.sqlRestriction("subjectid in (select subjectid from sessions"
                    + " where sessionid in (select sessionid from sessionCustomFields"
                    + " where elt like ?))", "%" + term + "%", new StringType()));
            return or;
        }
    }

    // SubjectTestListener methods

    public void fireSubjectsChanged() {
        // A change to subjects reloads the whole list, while test changes leave this model
        // untouched.
        updateList();
    }

    public void fireTestsChanged(final SubjectInfo subject) {
    }
}
