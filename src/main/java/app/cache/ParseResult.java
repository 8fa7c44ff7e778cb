/*
 * Holds a parse state code together with the parsed subject list, which may be null.
 */
package app.cache;

import com.gmail.aosoan.subjects.SubjectSortedList;

public class ParseResult {

	public final int state;
	public final SubjectSortedList subjects;

	ParseResult(int state, SubjectSortedList subjects) {
		this.state = state;
		this.subjects = subjects;
	}
}
