/*
 * Immutable pairing of a session with the subjects found as its possible duplicates.
 */
package ui;

import data.SessionInfo;
import data.SubjectInfo;

import java.util.List;

public class DuplicateSubjects {
	public final SessionInfo test;
	public final List<SubjectInfo> matches;
	
	public DuplicateSubjects(SessionInfo test, List<SubjectInfo> matches) {
		this.test = test;
		this.matches = matches;
	}
}
