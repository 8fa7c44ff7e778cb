/*
 * Parses subject-list lines of the form "key<>title (count)" into Subject objects, kept in a
 * sorted list. parse() pulls each line through fill() and hands it to parseSubject. A line that
 * fails to parse marks the result state as 2. If no line parsed, the list becomes null with state
 * 1. An empty file gives state 0 and an empty list. matchesHeader checks only the first line, to
 * decide whether a file has this format.
 */
package app.cache;

import app.helpers.DottedNumbers;
import app.source.SiteRegistry;
import app.util.ArrayUtil;
import app.util.ByteArrayBuilder;
import app.util.ByteLineReader;
import app.util.StringSlicer;
import app.util.TextUtil;
import com.gmail.aosoan.subjects.Subject;
import com.gmail.aosoan.subjects.SubjectSortedList;
import com.gmail.aosoan.util.AoLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class SubjectParser extends BaseParser {

	/**
	 * Unescapes title text; the single instance is reused for every line.
	 */
	private final StringSlicer extractor = new StringSlicer();

	SubjectParser(InputStream infile, String encoding) {
		super(infile, encoding);
	}

	/**
	 * Checks whether the file's first line looks like "<digits><site 1's file extension><>title(count)",
	 * as in "1234567890.dat<>title (5)". Any I/O error counts as false.
	 */
	public static boolean matchesHeader(String fileName, String encoding) {
		FileInputStream infile = null;
		ByteLineReader reader = null;
		try {
			String key = SiteRegistry.findById(1).getFileExtension();

			infile = new FileInputStream(fileName);
			reader = new ByteLineReader(infile, 2 * 1024);
			ByteArrayBuilder buf = reader.readLine();
			if (buf == null) {
				return false;
			}

			char[] cbuf = ArrayUtil.bytesToChars(buf.getBuffer(), 0, buf.getSize());
			String line = new String(cbuf);

			int pos = line.indexOf('<');
			// The first '<' must be directly followed by '>'.
			if (pos < 0 || (pos + 1) >= line.length() || line.charAt(pos + 1) != '>') {
				return false;
			}
			
			String header = line.substring(0, pos);

			// "xxx.<ホスト名>" で終わっている
			if (!header.endsWith(key)) {
				return false;
			}

			// "xxx" 上記の "xxx" 部分が数字
			String number = header.substring(0, header.indexOf('.'));
			if (!TextUtil.isDigits(number)) {
				return false;
			}

			// "<>(xxxx)" xxxx 部分が行数であること
			return endsWithCount(line, pos + 2);
		} catch (IOException ex) {
			AoLog.d(ex.toString());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					AoLog.d(ex.toString());
				}
			} else {
				try {
					if (infile != null) {
						infile.close();						
					}
				} catch (IOException ex) {
					AoLog.d(ex.toString());
				}
			}
		}
		return false;
	}

	@Override
	protected ParseResult parse() throws IOException {
		SubjectSortedList result = new SubjectSortedList();
		int state = 0;
		// sequence grows for every line, failed ones included, so it matches the line's position
		// in the file.
		int sequence = 1;
		while (true) {
			fill();
			if (buffer == null) {
				break;
			}

			Subject subject = null;
			try {
				subject = parseSubject(buffer, dataStart, sequence);
			} catch (ArrayIndexOutOfBoundsException ex) {
				AoLog.d(ex.toString());
			}
			if (subject == null) {
				state = 2;
			} else {
				result.insertSorted(subject, false);
			}

			++sequence;
		}

		// broken lines and nothing parsed
		if (state == 2 && result.size() == 0) {
			result = null;
			state = 1;
		}

		return new ParseResult(state, result);
	}

	/**
	 * The key is the text before the first "<>". From the array end, the last ')' and the nearest
	 * '(' before it bound the count. Spaces before '(' are dropped, and the rest is unescaped as
	 * the title. For example, "123.dat<>Hello (5)" gives key "123.dat", count 5 and title "Hello".
	 * This relies on fill() placing the data at the array end.
	 */
	protected Subject parseSubject(final char[] buf, int pos, int sequence) {
		int start = pos;
		// スレッド管理番号を探す
		// <>(0) が○○○という題
		while (true) {
			if (buf[pos] == '<') {
				++pos;
				if (buf[pos] == '>') {
					String threadKey = new String(buf, start, pos - 1 - start);

					// 題名を抜き出す
					++pos;
					int tail = buf.length - 1;
					while (tail >= pos && buf[tail] != ')') {
						--tail;
					}
					if (tail < pos) {
						return null;
					}

					int tmp = tail - 1;
					while (tmp >= pos && buf[tmp] != '(') {
						--tmp;
					}
					if (tmp < pos) {
						return null;
					}

					String numText = new String(buf, tmp + 1, tail - (tmp + 1));
					int resCount = -1;
					try {
						resCount = Integer.parseInt(numText);
					} catch (NumberFormatException ex) {
						AoLog.d(ex.toString());
					}

					// A non-number or empty count such as "()" fails parseInt and leaves -1, so
					// the line is rejected.
					if (resCount < 0) {
						return null;
					}

					--tmp;
					while (tmp >= pos && buf[tmp] == ' ') {
						--tmp;
					}

					String title = extractor.unescapeChars(buf, pos, tmp + 1);

					// create new thread.
					long time = DottedNumbers.parseLeadingLong(threadKey);
					if (time >= 9240000000L) {
						time -= 9240000000L;
					}

					return new Subject(sequence, threadKey, time, title, resCount);
				}
			}
			++pos;
		}
	}
}
