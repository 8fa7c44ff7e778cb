package app.cache;

import util.CharTypes;

/**
 * Reads the numbers of a "&gt;&gt;n" or "&gt;&gt;n-m" reply reference, in half or full width
 * digits, into first and last (last == first for a single number).
 */
class EntityRefScanner {
    int first;
    int last;

    private int value;

    /**
     * Scans the numbers starting at chars[start]; returns the index after them, or start when no
     * number is there.
     */
    int scan(char[] chars, int start, int limit) {
        int p = scanNumber(chars, start, limit);
        if (p == start) return start;
        first = last = value;
        // The dash needs at least one character after it, so a dash at the limit is left unread.
        if (p + 1 < limit) {
            char c = chars[p];
            // Hyphen-minus, its full-width form, the hyphen and the minus sign all join a range.
            if (c == '-' || c == '－' || c == '‐' || c == '−') {
                int q = scanNumber(chars, p + 1, limit);
                // A dash without digits after it is not consumed, e.g. ">>5-a" ends right after 5.
                if (q != p + 1) {
                    last = value;
                    p = q;
                }
            }
        }
        return p;
    }

    /**
     * The same for a text that may start with one or two '&gt;' or '＞' marks, such as the text of
     * an anchor; returns start when it is no reference.
     */
    int scanText(char[] chars, int start, int limit) {
        int p = start;
        while (p < limit && p < start + 2 && (chars[p] == '>' || chars[p] == '＞')) p++;
        int q = scan(chars, p, limit);
        // Marks with no number are no reference, so start is returned even when marks were
        // skipped.
        return (q == p) ? start : q;
    }

    private int scanNumber(char[] chars, int start, int limit) {
        int p = start;
        int v = 0;
        // At most 9 digits, so the value fits an int.
        while (p < limit && p - start < 9 && CharTypes.isRefChar(chars[p])) {
            char c = chars[p++];
            // Anything isRefChar accepts that isDigit rejects is counted from '０'.
            v = v * 10 + (CharTypes.isDigit(c) ? c - '0' : c - '０');
        }
        value = v;
        return p;
    }
}
