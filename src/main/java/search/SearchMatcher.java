package search;

/**
 * Abstract base class for search pattern matchers.
 * Each subclass implements a specific matching strategy.
 */
public abstract class SearchMatcher {

    /**
     * Result of a match operation.
     */
    public static class MatchResult {
        public final int start;
        public final int end;

        public MatchResult(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Search backward within 'chars' between 'from' and 'to' positions.
     * Returns the match found, or null if not found.
     */
    public abstract MatchResult searchBackward(char[] chars, int from, int to);

    /**
     * Search forward within 'chars' between 'from' and 'to' positions.
     * Returns the match found, or null if not found.
     */
    public abstract MatchResult searchForward(char[] chars, int from, int to);

    /**
     * Find the last match before 'end' position (convenience wrapper).
     * Equivalent to searchBackward(chars, 0, end).
     */
    public MatchResult findLastBefore(char[] chars, int end) {
        // Covers the whole array up to end.
        return searchBackward(chars, 0, end);
    }

    /**
     * Find the first match from start to end (convenience wrapper).
     * Equivalent to searchForward(chars, start, Integer.MAX_VALUE).
     */
    public MatchResult findFirstFrom(char[] chars, int start) {
        // to is clamped to the array length by the implementations.
        return searchForward(chars, start, Integer.MAX_VALUE);
    }

    /**
     * Literal search is used only when case- and width-sensitive matching is asked and regex is
     * off; every other combination goes through the regex engine. Null pattern gives null.
     */
    public static SearchMatcher create(String pattern, SearchOptions options) {
        if (pattern == null) return null;
        boolean useRegex = options.isRegex()
                || !options.isCaseSensitive()
                || !options.isWidthSensitive();
        if (useRegex) {
            return new RegexSearcher(pattern, options);
        }
        return new LiteralSearcher(pattern, options);
    }
}
