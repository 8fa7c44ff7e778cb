/*
 * Reads a whole text stream in the given encoding and returns the integer assigned to +Samba24 in
 * the first match found after BBS.CGI, or -1 when either is absent. Both patterns are compiled
 * once in the constructor. readSambaValue reads everything through FileOps.readAll, and close then
 * releases the reader together with the stream it wraps.
 */
package com.gmail.aosoan.forum.post;

import com.gmail.aosoan.util.AoLog;

import app.util.CharBuilder;
import app.util.FileOps;
import regex.Regex;
import regex.RegexException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

class Samba24Reader {

	private final InputStreamReader reader;
	private Regex bbsPattern;
	private Regex sambaPattern;

	Samba24Reader(String fileName, String encoding)
	throws FileNotFoundException, UnsupportedEncodingException {

		this(new FileInputStream(fileName), encoding);
	}

	Samba24Reader(InputStream in, String encoding)
	throws UnsupportedEncodingException {

		reader = new InputStreamReader(in, encoding);
		compilePatterns();
	}

	private void compilePatterns() {
		try {
			bbsPattern = Regex.compile("BBS\\.CGI", 1);
			sambaPattern = Regex.compile("\\+Samba24\\s*=\\s*\\d+", 1);
		} catch (RegexException e) {
			AoLog.logError(e.toString());
			// A pattern that fails to compile is logged and rethrown unchecked, so construction
			// fails.
			throw new RuntimeException(e);
		}
	}

	void close() throws IOException {

		reader.close();
	}

	int readSambaValue()
	throws IOException {
		CharBuilder buffer = FileOps.readAll(reader, 4096);
		char[] cb = buffer.getBuffer();
		int cbLength = buffer.length();

		// 読み込んだ文字列をバッファの末尾に寄せる
		int len = cb.length;
		// Shifts the text to the end of the array so it ends at cb.length, the bound given to each
		// Subject. With capacity 4096 and 100 chars read, the text moves to 3996..4095.
		int cbStart = len - cbLength;
		if (cbStart > 0) System.arraycopy(cb, 0, cb, cbStart, cbLength);

		// BBS.CGI の位置を見つける
		Regex.Subject subject = new Regex.Subject(cb, cbStart, len, len);
		Regex.Span span = bbsPattern.lookup(subject);
		if (null == span) return -1;

		// +Samba24 の位置を見つける
		subject = new Regex.Subject(cb, span.end, len, len);
		span = sambaPattern.lookupAll(subject);
		if (null == span) return -1;

		int p = span.end;
		int q = span.start;
		int etaposition = -1;
		// A match such as +Samba24=30 is scanned for '='; the characters after it up to the match
		// end are parsed, giving 30.
		for (int i = q; i < p; i++) if (cb[i] == '=') {
			etaposition = i;
			break;
		}
		if (etaposition < 0) return -1;

		q = etaposition + 1;
		int val = Integer.parseInt(new String(cb, q, p - q));
		return val;
	}
}
