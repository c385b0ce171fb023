/*
 * Table model of one subject's tests, with testType, date and tester columns and sorting by date.
 * It queries again when that subject's tests change or when any subject changes.
 */
package ui;

import data.SubjectInfo;
import data.TestInfo;

import db.HibernateQueryTableModel;
import db.QueryThread;
import db.SubjectTestListener;
import db.SubjectTestModel;

import org.hibernate.criterion.Restrictions;

public class TestTableModel extends HibernateQueryTableModel<TestInfo>
        implements SubjectTestListener {
    private final SubjectInfo subject;

    public TestTableModel(QueryThread update, SubjectInfo subject) {
    	super(TestInfo.class, update, "testType", "date", "tester");
        this.subject = subject;
        // Column 1 is "date" in the column list passed to super.
        sort(1);
        setCriterion();
        SubjectTestModel.getInstance().addListener(this);
    }   

    private void setCriterion() {
        setCriterion(Restrictions.eq("subject", subject));
    }
    
    /// TEST EVENTS
    
    public void fireTestsChanged(SubjectInfo subject) {
        // Other subjects' test changes are ignored; equals is called on the argument, so it must
        // not be null.
        if (subject.equals(this.subject))
            updateList();
    }
    
    public void fireSubjectsChanged() {
        updateList();
    }
}
