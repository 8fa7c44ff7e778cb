/*
 * Finds the text between the first opening and closing title tags in a char range, using two regex
 * patterns, and returns it trimmed along with the index just past the closing tag.
 */
package app.util;

import regex.Regex;
import regex.Regex.Span;
import regex.Regex.Subject;
import regex.RegexException;

public class TitleExtractor {

    private final Regex startPattern;
    private final Regex endPattern;

    public TitleExtractor() {
        try {
            startPattern = Regex.compile("<\\s*title\\s*>", 1);
            endPattern = Regex.compile("</\\s*title\\s*>", 1);
        } catch (RegexException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static TitleResult extractTitle(char[] data, int offset, int limit) {
        return new TitleExtractor().findTitle(data, offset, limit);
    }

    public TitleResult findTitle(char[] data, int offset, int limit) {
        Subject subject = new Subject(data, offset, limit, limit);
        Span startSpan = startPattern.lookupAll(subject);
        // If either tag is missing, text is null and end is limit.
        if (startSpan == null) {
            return new TitleResult(null, limit);
        }
        // Moving the subject's offset to the end of the opening tag makes the closing-tag search
        // start after it. For "<title> Hi </title>" the text is "Hi" and end is 19.
        subject.offset = startSpan.end;
        Span endSpan = endPattern.lookupAll(subject);
        if (endSpan == null) {
            return new TitleResult(null, limit);
        }
        String s = new String(data, startSpan.end, endSpan.start - startSpan.end);
        s = s.trim();
        return new TitleResult(s, endSpan.end);
    }

    public static class TitleResult {
        public final String     text;
        public final int        end;

        TitleResult(String text, int end) {
            this.text = text;
            this.end = end;
        }
    }
} // class TitleExtractor
