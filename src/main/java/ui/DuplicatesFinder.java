package ui;

import data.SessionInfo;
import data.SubjectInfo;
import data.TestInfo;

import db.TransactionalAspect;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class DuplicatesFinder {
	private final List<DuplicateSubjects> dupSubjects = new ArrayList<DuplicateSubjects>();
	
	public static List<SubjectInfo> candidateMatches(SubjectInfo subject) {
		return candidateMatches(
			subject.getId(),
			subject.getBirthDate(),
			subject.isMale(),
			subject.getFirstName(),
			subject.getLastName()
		);
	}
	
	public static List<SubjectInfo> candidateMatches(
		Long id,
		Calendar birthDate,
		boolean male,
		String firstName,
		String lastName
	) {
		// A new subject has no id; 0 stands in so the not-idEq clause still applies.
		if(id == null) {
			id = 0L;
		}
		
		// A candidate has the same birth date and gender, and either name matches
		// case-insensitively (no wildcards given); the subject itself is excluded.
		return TransactionalAspect.query(
			SubjectInfo.class,
			Restrictions.conjunction()
				.add(Restrictions.eq("birthDate", birthDate))
				.add(Restrictions.eq("male", male))
				.add(Restrictions.disjunction()
					.add(Restrictions.ilike("firstName", firstName))
					.add(Restrictions.ilike("lastName", lastName))
				)
				.add(Restrictions.not(Restrictions.idEq(id)))
		);
	}
	
	public static boolean isDuplicateTest(TestInfo test) {
		// Truncates to whole seconds and searches [ms, ms+1000] inclusive, e.g. 12345678 ms gives
		// 12345000 to 12346000, so sessions within the same second count as duplicates.
		final long ms = test.getDate().getTimeInMillis() / 1000 * 1000;
		
		Calendar lo = new GregorianCalendar();
		Calendar hi = new GregorianCalendar();
		lo.setTimeInMillis(ms);
		hi.setTimeInMillis(ms + 1000);
		
		@SuppressWarnings("unchecked")
		List<SubjectInfo> subjects = TransactionalAspect.getCurrentSession()
			.createCriteria(SessionInfo.class)
			.add(Restrictions.between("date", lo, hi))
			.setProjection(Projections.property("subject"))
			.list();
		
		if(subjects == null || subjects.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Assigns a subject for the associated test. If one of the given subjects matches
	 * the test's subject on last name, first name, birth date, gender and subject number,
	 * assigns the matching subject instead and returns TRUE. Otherwise records the test
	 * and the given subjects as a problem and returns FALSE.
	 * @param test
	 * @param subjects - the candidate subjects to match against
	 */
	public boolean setSubject(TestInfo test, List<SubjectInfo> subjects) {
		final SubjectInfo loaded_subject = test.getSubject();
		for(SubjectInfo subject : subjects) {
			// Names are compared case-sensitively here, unlike the ilike query; the first full
			// match wins.
			if(
				nameMatches(subject.getLastName(), loaded_subject.getLastName()) &&
				nameMatches(subject.getFirstName(), loaded_subject.getFirstName()) &&
				subject.getBirthDate().equals(loaded_subject.getBirthDate()) &&
				subject.isMale() == loaded_subject.isMale() &&
				subject.getSubject().intValue() == loaded_subject.getSubject().intValue()
			) {
				test.setSubject(subject);
				return true;
			}
		}
		
		dupSubjects.add(new DuplicateSubjects(test, subjects));
		return false;
	}
	
	/**
	 * Two null names count as equal; a single null never matches.
	 */
	private boolean nameMatches(String name1, String name2) {
		if(name1 == null && name2 == null) {
			return true;
		}
		
		if(name1 == null || name2 == null) {
			return false;
		}
		
		return name1.equals(name2);
	}
	
	public List<DuplicateSubjects> getProblems() {
		return dupSubjects;
	}
}
