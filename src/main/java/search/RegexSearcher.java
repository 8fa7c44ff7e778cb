/*
 * Searches a window of chars with a Regex compiled from the pattern and options. A non-regex
 * pattern is escaped so it matches literally, and case and width insensitivity become compile
 * flags. Both directions clamp and check the window the same way, wrap it in a Regex.Subject, and
 * turn the returned span into a MatchResult.
 */
package search;

import com.gmail.aosoan.util.AoLog;

import regex.Regex;
import regex.RegexException;

class RegexSearcher extends SearchMatcher {
    private Regex matcher;

    RegexSearcher(String aPattern, SearchOptions options) {
        // The flags combine by OR: when both case and width are insensitive, rflags is 3.
        int rflags = 0;
        if (!options.isCaseSensitive()) {
            // case-insensitive flag
            rflags |= 1;
        }
        if (!options.isWidthSensitive()) {
            // width-insensitive flag
            rflags |= 2;
        }

        String patt;
        if (options.isRegex()) {
            patt = aPattern;
        } else {
            patt = Regex.escape(aPattern);
        }

        try {
            matcher = Regex.compile(patt, rflags);
        } catch(RegexException e) {
            AoLog.d(e.toString());
            // A pattern that does not compile becomes an unchecked exception, so
            // SearchMatcher.create can throw on a user-entered regex.
            throw new RuntimeException(e);
        }
    }

    @Override
    public MatchResult searchBackward(char[] chars, int from, int to) {
        if (chars == null) return null;
        if (to > chars.length) {
            to = chars.length;
        }
        if (from > to) return null;

        Regex.Subject subject = new Regex.Subject(chars, from, to, chars.length);
        Regex.Span span = matcher.lookup(subject);
        if (span == null) return null;
        return new MatchResult(span.start, span.end);
    }

    @Override
    public MatchResult searchForward(char[] chars, int from, int to) {
        if (chars == null) return null;
        if (to > chars.length) {
            to = chars.length;
        }
        if (from > to) return null;

        Regex.Subject subject = new Regex.Subject(chars, from, to, chars.length);
        Regex.Span span = matcher.lookupAll(subject);
        if (span == null) return null;
        return new MatchResult(span.start, span.end);
    }
}
