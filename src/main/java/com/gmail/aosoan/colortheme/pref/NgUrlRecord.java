/*
 * Immutable pair of a URL pattern and its registration time.
 */
package com.gmail.aosoan.colortheme.pref;

public class NgUrlRecord {
	public final String pattern;
	public final long registered;

	public NgUrlRecord(String url, long time) {
		pattern = url;
		registered = time;
	}
}
