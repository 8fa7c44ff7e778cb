/*
 * Finds an exact char-for-char occurrence of a fixed pattern inside chars between from and to.
 * searchBackward tries start positions from the right and searchForward from the left, so each
 * returns the nearest match on its side.
 */
package search;

class LiteralSearcher extends SearchMatcher {
    private final char[] pattern;

    LiteralSearcher(String pattern, SearchOptions options) {
        this.pattern = pattern.toCharArray();
    }

    @Override
    public MatchResult searchBackward(char[] chars, int from, int to) {
        if (chars == null) return null;
        // Clamping lets callers pass Integer.MAX_VALUE to mean the end of the array.
        if (to > chars.length) {
            to = chars.length;
        }
        if (from > to) return null;

        char[] pat = pattern;
        final int patlen = pat.length;

        // A match must end by to: with to 10 and a pattern of 3 chars, the last start tried is 7.
        int pos = to - patlen;
        for (; pos >= from; --pos) {
            // Compares from the pattern's end; i reaching -1 means every char matched.
            int i = patlen - 1;
            for (; i >= 0; --i) {
                if (pat[i] != chars[pos + i]) break;
            }
            if (i >= 0) continue;

            return new MatchResult(pos, pos + patlen);
        }
        return null;
    }

    @Override
    public MatchResult searchForward(char[] chars, int from, int to) {
        if (chars == null) return null;
        if (to > chars.length) {
            to = chars.length;
        }
        if (from > to) return null;

        char[] pat = pattern;
        final int patlen = pat.length;

        int pos = from;
        for (; pos <= to - patlen; ++pos) {
            int i = patlen - 1;
            for (; i >= 0; --i) {
                if (pat[i] != chars[pos + i]) break;
            }
            if (i >= 0) continue;

            return new MatchResult(pos, pos + patlen);
        }
        return null;
    }
}
