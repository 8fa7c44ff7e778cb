/*
 * Converts an EUC_JP markup listing into EUC_JP text with one line per entry. processEntries reads
 * one line at a time through readNextBlock. For each line that holds a "<dt>" with a numbered
 * anchor, it pulls out fields with the small range helpers. It joins those fields with "<>" and
 * writes the result. A title found before the first "<dt>" is kept and attached only to the entry
 * numbered "1". All regex lookups share matchState, and processEntries sets its chars before any
 * helper runs.
 */
package app.cache;

import app.util.CharBuilder;
import app.util.CharLineReader;
import app.util.TextUtil;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import regex.Regex;
import regex.RegexException;

public class DictConverter {
	
	/**
	 * The output is flushed and synced to disk before closing. If the converter was built, its
	 * close() closes both ends; otherwise only the outermost wrapper that was opened is closed on
	 * each side.
	 */
	public static void convert(String infile, String outfile)
			throws IOException, InterruptedException {
		DictConverter dc = null;
		FileInputStream inStream = null;
		InputStreamReader inReader = null;
		FileOutputStream outStream = null;
		OutputStreamWriter outWriter = null;
		BufferedWriter out = null;

		try {
			inStream = new FileInputStream(infile);
			inReader = new InputStreamReader(inStream, "EUC_JP");

			outStream = new FileOutputStream(outfile);
			outWriter = new OutputStreamWriter(outStream, "EUC_JP");
			out = new BufferedWriter(outWriter);

			dc = new DictConverter(inReader, out);
			dc.processEntries();
			out.flush();
			outStream.getFD().sync();
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		} finally {
			if (dc == null) {
				if (out != null) {
					out.close();
				} else if (outWriter != null) {
					outWriter.close();
				} else if (outStream != null) {
					outStream.close();
				}

				if (inReader == null) {
					if (inStream != null) {
						inStream.close();
					}
				} else {
					inReader.close();
				}
			} else {
				dc.close();
			}
		}
	}

	/**
	 * Scans backward from end-1 down to begin and returns the last index of c, or -1 if c is
	 * absent.
	 */
	private static int lastIndexOfChar(char[] buf, int begin, int end, int c) {
		for (int pos = end - 1; pos >= begin; --pos) {
			if (buf[pos] == c) {
				return pos;
			}
		}
		return -1;
	}

	/**
	 * Half-open range [begin, end) into text.
	 */
	private static class Span {
		int begin;
		int end;
	}

	/**
	 * The current line, set by readNextBlock. text is null at end of input, offset is always 0,
	 * and limit is the line length.
	 */
	private char[] text;
	private int offset;
	private int limit;

	/**
	 * Shared by all lookups, so each helper resets offset, end and position itself before
	 * searching.
	 */
	private final Regex.Subject matchState = new Regex.Subject();
	private final char[] tagChars = "<>".toCharArray();
	private final CharLineReader input;
	private final Writer output;

	private final Regex titleStart;
	private final Regex titleEnd;
	private final Regex dtPattern;
	private final Regex anchorPattern;
	private final Regex digitsPattern;
	private final Regex mailtoPattern;
	private final Regex textPattern;
	private final Regex headerPattern;
	private final Regex ddPattern;
	private final Regex brPattern;

	public DictConverter(Reader reader, Writer writer) {
		input = new CharLineReader(reader, 8 * 1024);
		output = writer;

		try {
			titleStart = Regex.compile("<title>", 1);
			titleEnd = Regex.compile("</title>", 1);
			dtPattern = Regex.compile("<dt>\\s*", 1);
			anchorPattern = Regex.compile(
					"<a\\s+name\\s*=\\s*\\\"\\d+\\\">\\s*",
					1);
			digitsPattern = Regex.compile("\\d+", 0);
			mailtoPattern = Regex.compile("href\\s*=\\s*\"mailto:",
					1);
			textPattern = Regex.compile(">[^<]+<", 0);
			headerPattern = Regex.compile("\\s+(ID|HOST):",
					1);
			ddPattern = Regex.compile("\\s*<dd>\\s*", 1);
			brPattern = Regex.compile("<br><br>", 1);
		} catch (RegexException ex) {
			throw new RuntimeException(ex);
		}
	}

	public void close() throws IOException {
		output.close();
		input.close();
	}

	/**
	 * "<br><br>" is 8 chars, so the pattern is tested at end-8. If it matches, the range is cut
	 * there, along with one space just before it. For example, begin 0 and end 20 with a space at
	 * 11 gives [0, 11). A range too short to hold the pattern, or one without it, is returned
	 * unchanged.
	 */
	private void trimTrailingBreak(int begin, int end, Span out) {
		int pos = end - 8;
		if (pos < begin) {
			out.begin = begin;
			out.end = end;
			return;
		}

		if (brPattern.match(text, pos, end) < 0) {
			out.begin = begin;
			out.end = end;
			return;
		}

		if (begin < pos && text[pos - 1] == ' ') {
			--pos;
		}

		out.begin = begin;
		out.end = pos;
	}

	/**
	 * Looks for whitespace followed by "ID:" or "HOST:". The name is everything before that match,
	 * and the value runs from after the colon to the next space or to end. With no match, the
	 * whole range is the name and the value is empty at 0.
	 */
	private void splitHeaderField(int begin, int end, Span name, Span value) {
		matchState.offset = begin;
		matchState.end = end;
		matchState.position = end;
		Regex.Span span = headerPattern.lookupAll(matchState);
		if (span == null) {
			name.begin = begin;
			name.end = end;
			value.end = value.begin = 0;
			return;
		}

		int firstSpace = TextUtil.indexOfChar(text, span.end, end, ' ');
		if (firstSpace < 0) {
			firstSpace = end;
		}

		name.begin = begin;
		name.end = span.start;
		value.begin = span.end;
		value.end = firstSpace;
	}

	/**
	 * The result starts as an empty range at begin. It becomes the address only when href="mailto:
	 * is found and a closing '"' follows.
	 */
	private void findMailtoRange(int begin, int end, Span out) {
		out.end = begin;
		out.begin = begin;

		matchState.offset = begin;
		matchState.end = end;
		matchState.position = end;
		Regex.Span span = mailtoPattern.lookupAll(matchState);
		if (span == null) {
			return;
		}

		begin = span.end;
		end = TextUtil.indexOfChar(text, begin, end, '"');
		if (end < 0) {
			return;
		}

		out.begin = begin;
		out.end = end;
	}

	/**
	 * Joins every run of text between '>' and '<', which drops the tags themselves. For example,
	 * "<b>ab</b> <i>c</i>" yields "ab", " " and "c", giving "ab c". Each search restarts just
	 * after the '<' that ended the last match.
	 */
	private void collectBodyText(int begin, int end, CharBuilder out) {
		out.clear();

		matchState.end = end;
		matchState.position = end;

		while (true) {
			matchState.offset = begin;
			Regex.Span span = textPattern.lookupAll(matchState);
			if (span == null) {
				break;
			}

			begin = span.start + 1;
			end = span.end - 1;
			out.append(text, begin, end - begin);

			begin = span.end;
		}
	}

	/**
	 * match returns the length matched at begin, with 0 or less meaning no match. The digits that
	 * follow the anchor tag become out.
	 */
	private boolean matchAnchorNumber(int begin, int end, Span out) {
		// <a name="n">
		int pos = anchorPattern.match(text, begin, end);
		if (pos <= 0) {
			return false;
		}

		begin += pos;
		pos = digitsPattern.match(text, begin, end);
		if (pos <= 0) {
			return false;
		}

		out.begin = begin;
		out.end = begin + pos;
		return true;
	}

	/**
	 * Checks for interruption once per line, so a long conversion can be cancelled between lines.
	 */
	public void processEntries() throws IOException, InterruptedException {
		Span anchorNum = new Span();
		Span mailto = new Span();
		Span headerKey = new Span();
		Span headerValue = new Span();
		Span entryText = new Span();
		Regex.Subject state = matchState;
		CharBuilder defBuf = new CharBuilder();
		CharBuilder lineBuf = new CharBuilder();
		int tagLen = tagChars.length;
		int entryIndex = 0;
		String title = null;

		while (true) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			readNextBlock();
			if (text == null) {
				break;
			}

			state.chars = text;
			state.offset = offset;
			state.position = state.end = limit;

			Regex.Span span = dtPattern.lookupAll(state);
			if (span == null) {
				// A title is only looked for while no "<dt>" has been seen. The first one found is
				// kept.
				if (entryIndex == 0 && title == null) {
					// only valid before the first entry
					span = titleStart.lookupAll(state);
					if (span != null) {
						state.offset = span.end;
						Regex.Span closeTag = titleEnd.lookupAll(state);
						if (closeTag != null) {
							title = new String(text, span.end, closeTag.start - span.end);
						}
					}
				}
				continue;
			}

			// This counts every "<dt>" line, even ones skipped below, so the title search stops at
			// the first "<dt>".
			++entryIndex;
			if (!matchAnchorNumber(span.end, limit, anchorNum)) {
				continue;
			}

			// Finds the fullwidth colon after the anchor number; the definition part runs from
			// there to the start of "<dd>".
			int pos = TextUtil.indexOfCharNext(text, anchorNum.end, limit, '\uff1a');
			if (pos < 0) {
				continue;
			}

			state.offset = pos;
			state.position = state.end = limit;
			span = ddPattern.lookupAll(state);
			if (span == null) {
				continue; // unexpected
			}

			int defBegin = pos;
			int defEnd = span.start;

			// The last fullwidth colon in the definition splits it. The part before the colon is
			// scanned for the mailto address and the body text, and the part after it holds the
			// header field.
			pos = lastIndexOfChar(text, defBegin, defEnd, '\uff1a');
			if (pos < 0) {
				continue; // unexpected
			}

			splitHeaderField(pos + 1, defEnd, headerKey, headerValue);
			int descEnd = pos;
			findMailtoRange(defBegin, descEnd, mailto);
			collectBodyText(defBegin, descEnd, defBuf);
			// The entry text runs from after "<dd>" to the end of the line.
			trimTrailingBreak(span.end, limit, entryText);

			// Output fields, in order: anchor number, body text, mailto address, header name,
			// entry text, title, and header value, joined by "<>" and ended by a newline. The
			// title field is empty unless the anchor number is exactly "1".
			lineBuf.reset(4 * 1024);
			int keyLen = anchorNum.end - anchorNum.begin;
			lineBuf.append(text, anchorNum.begin, keyLen);
			lineBuf.append(tagChars, 0, tagLen);
			lineBuf.append(defBuf.getBuffer(), 0, defBuf.length());
			lineBuf.append(tagChars, 0, tagLen);
			lineBuf.append(text, mailto.begin, mailto.end - mailto.begin);
			lineBuf.append(tagChars, 0, tagLen);
			lineBuf.append(text, headerKey.begin, headerKey.end - headerKey.begin);
			lineBuf.append(tagChars, 0, tagLen);
			lineBuf.append(text, entryText.begin, entryText.end - entryText.begin);
			lineBuf.append(tagChars, 0, tagLen);
			if (keyLen == 1 && text[anchorNum.begin] == '1' && title != null) {
				lineBuf.append(title);
			}
			lineBuf.append(tagChars, 0, tagLen);
			lineBuf.append(text, headerValue.begin, headerValue.end - headerValue.begin);
			lineBuf.append('\n');

			output.write(lineBuf.getBuffer(), 0, lineBuf.length());
		}
	}

	/**
	 * text is the reader's own buffer, and limit bounds the valid chars in it.
	 */
	protected void readNextBlock() throws IOException {
		CharBuilder line = input.readLine();
		if (line == null) {
			text = null;
			offset = 0;
			limit = 0;
		} else {
			text = line.getBuffer();
			offset = 0;
			limit = line.length();
		}
	}
}
