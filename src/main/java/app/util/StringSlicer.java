/*
 * Replaces character references in a char range with the characters they stand for. It hands each
 * '&' to EntityParser and collects output in a CharBuilder that every call clears and refills.
 */
package app.util;

public class StringSlicer {

    private final CharBuilder buffer = new CharBuilder();
    private final EntityParser parser = new EntityParser();

    public static String unescape(String s) {
        char[] data = s.toCharArray();
        return new StringSlicer().unescapeChars(data, 0, data.length);
    }

    public String unescapeChars(char[] data, int offset, int limit) {
        buffer.clear();
        int base = offset;
        // base marks the start of text not yet copied, so plain text is appended in runs rather
        // than one char at a time.
        for (int pos = offset; pos < limit; ) {
            int pos0 = pos;
            char ch = data[pos];
            pos++;
            switch (ch) {
                case '&':
                    int safeCount0 = pos0 - base;
                    if (safeCount0 > 0) {
                        buffer.append(data, base, safeCount0);
                        base = pos0;
                    }
                    pos = parser.parseEntity(data, pos0, limit);
                    int codePoint = parser.codePoint;
                    if (codePoint >= 0) {
                        buffer.appendCodePoint(codePoint);
                        base = pos;
                    } else {
                        // A failed or unknown reference leaves base at the '&', so it is later
                        // copied literally: "AT&T" stays "AT&T" while "a&lt;b" becomes "a<b".
                        pos = pos0 + 1;
                    }
                    break;
            }
        }
        int count = limit - base;
        if (count > 0) {
            buffer.append(data, base, count);
        }
        return buffer.toString();
    }

    public String slice(char[] data, int offset, int limit) {
        return unescapeChars(data, offset, limit);
    }
} // class StringSlicer
