package db;

import data.SubjectInfo;

/**
 * Told after a commit that changed subjects or the sessions of a subject.
 */
public interface SubjectTestListener {
	void fireSubjectsChanged();
	/**
	 * The subject whose sessions changed.
	 */
	void fireTestsChanged(SubjectInfo subject);
}
