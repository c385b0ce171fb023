/*
 * confirm asks the user, naming the subject, and only on Yes calls delete. delete removes the
 * subject's sessions, found by a Hibernate criteria query, and then the subject itself, all
 * through one Hibernate session.
 */
package ui;

import data.SessionInfo;
import data.SubjectInfo;

import db.Transactional;
import db.TransactionalAspect;

import javax.swing.JOptionPane;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Deletes a subject and all of its sessions once the user confirms.
 */
public class DeleteSubjectInfo {
	public static void confirm(SubjectInfo subject) {
		int answer = JOptionPane.showConfirmDialog(null,
			"Delete subject " + subject.getName() + " and all of the subject's sessions?",
			"Delete Subject", JOptionPane.YES_NO_OPTION);
		if (answer == JOptionPane.YES_OPTION)
			delete(subject);
	}

	@Transactional
	static void delete(SubjectInfo subject) {
		Session session = TransactionalAspect.getCurrentSession();
		// The subject is loaded again by id, so the object deleted is the one held by this
		// session; the object passed in supplies only its id and the query value.
		Object stored = session.get(SubjectInfo.class, subject.getId());
		for (Object test : session.createCriteria(SessionInfo.class)
				.add(Restrictions.eq("subject", subject)).list())
			session.delete(test);
		// The sessions are deleted first, so none is left referring to a deleted subject.
		session.delete(stored);
	}
}
