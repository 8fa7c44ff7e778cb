/*
 * Base for line-by-line parsers: the constructor decodes the stream with the given encoding,
 * subclasses call fill() from parse() until buffer is null, and close() releases the reader.
 */
package app.cache;

import app.util.CharBuilder;
import app.util.CharLineReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public abstract class BaseParser {

	protected final CharLineReader reader;

	protected char[] buffer;
	protected int dataStart;

	BaseParser(InputStream infile, String encoding) {
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(infile, encoding);
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
		reader = new CharLineReader(isr, 8 * 1024);
	}

	/**
	 * 最終行の "(0123)" の部分を調べる
	 */
	protected static boolean endsWithCount(String line, int start) {
		// Skips one trailing newline, then needs ')' with at least one digit before it and a '('
		// after position start; "a (5)" gives len 2 and true, while "a ()" gives len 1 and false.
		int last = line.length() - 1;
		if (last > 0 && line.charAt(last) == '\n') {
			--last;
		}
		if (line.charAt(last) != ')') {
			return false;
		}
		int index = last;
		while (true) {
			--index;
			if (index <= start) {
				break;
			}
			char c = line.charAt(index);
			if (c == '(') {
				int len = last - index;
				return len > 1;
			}
			if (c < '0' || '9' < c) {
				break;
			}
		}
		return false;
	}

	void close() throws IOException {
		reader.close();
	}

	protected abstract ParseResult parse() throws IOException;

	/**
	 * Moves the line to the end of its array so the data runs from dataStart to buffer.length; for
	 * example, 10 chars in a 16-char array land at 6..15, which lets subclasses scan backward from
	 * the array end.
	 */
	protected void fill() throws IOException {
		CharBuilder builder = reader.readLine();
		if (builder == null) {
			buffer = null;
			dataStart = 0;
		} else {
			char[] buf = builder.getBuffer();
			int length = builder.length();
			int offset = buf.length - length;
			if (offset > 0) {
				System.arraycopy(buf, 0, buf, offset, length);
			}
			buffer = buf;
			dataStart = offset;
		}
	}
}
