/*
 * Decodes one character reference that starts at an '&' in a char array: decimal (&#65;),
 * hexadecimal (&#x41;) or named (&amp;), with named ones looked up in HtmlEntities. The caller
 * gets the result in two parts, the returned index and the public codePoint field, so it must read
 * codePoint before the next call overwrites it.
 */
package app.util;

public class EntityParser {

    // Output values
    public int  codePoint;

    public EntityParser() {
    }

    /**
     * Expects data[offset] to be '&'. On a complete reference it returns the index after ';' and
     * sets codePoint; for example, "&#x41;" at offset 0 returns 6 with codePoint 65. Malformed
     * input returns offset + 1. A well-formed reference with an unknown name, or with a number too
     * large for int, still returns past ';' but leaves codePoint at -1.
     */
    public int parseEntity(char[] data, int offset, int limit) {
        // Reset first, so a failed parse never leaves the value from an earlier call in place.
        codePoint = -1;
        int pos = offset + 1;
        // A lone '&' as the last character returns offset + 1 at once, the same result as
        // malformed input.
        if (pos >= limit) {
            return pos;
        }
        if (data[pos] == '#') {
            pos++;
            if (pos >= limit) {
                return offset + 1;
            }
            char ch = data[pos];
            if (ch == 'x' || ch == 'X') {
                pos++;
                if (pos >= limit) {
                    return offset + 1;
                }
                int pos0 = pos;
                // Each scan loop needs a ';' before limit; if the digits run up to limit the whole
                // reference counts as malformed, so "&#x41" at the end of the data returns offset
                // + 1.
                while (true) {
                    ch = data[pos];
                    if (('0' <= ch && ch <= '9') ||
                            ('A' <= ch && ch <= 'F') ||
                            ('a' <= ch && ch <= 'f')) {
                        pos++;
                        if (pos >= limit) {
                            return offset + 1;
                        }
                    } else {
                        break;
                    }
                }
                if (ch == ';') {
                    int count = pos - pos0;
                    // "&#x;" reaches here with no digits and is rejected.
                    if (count == 0) {
                        return offset + 1;
                    }
                    String s = new String(data, pos0, count);
                    // Integer.parseInt throws for values above Integer.MAX_VALUE, such as eight
                    // hex digits starting with 8; the catch leaves codePoint at -1 but the
                    // reference is still consumed.
                    try {
                        codePoint = Integer.parseInt(s, 16);
                    } catch (NumberFormatException ignored) {
                    }
                    pos++;
                    return pos;
                } else {
                    return offset + 1;
                }
                // "&#x..."
            } else {
                int pos0 = pos;
                while (true) {
                    ch = data[pos];
                    if ('0' <= ch && ch <= '9') {
                        pos++;
                        if (pos >= limit) {
                            return offset + 1;
                        }
                    } else {
                        break;
                    }
                }
                if (ch == ';') {
                    int count = pos - pos0;
                    if (count == 0) {
                        return offset + 1;
                    }
                    String s = new String(data, pos0, count);
                    try {
                        codePoint = Integer.parseInt(s);
                    } catch (NumberFormatException ignored) {
                    }
                    pos++;
                    return pos;
                } else {
                    return offset + 1;
                }
            }
            // "&#..."
        } else {
            int pos0 = pos;
            while (true) {
                // Names may mix letters and digits, as in "sup2" or "frac14"; any other character
                // ends the name and must be ';'.
                char ch = data[pos];
                if (('a' <= ch && ch <= 'z') ||
                        ('A' <= ch && ch <= 'Z') ||
                        ('0' <= ch && ch <= '9')) {
                    pos++;
                    if (pos >= limit) {
                        return offset + 1;
                    }
                } else {
                    if (ch == ';') {
                        int count = pos - pos0;
                        if (count == 0) {
                            return offset + 1;
                        }
                        String s = new String(data, pos0, count);
                        // An unknown name gives -1 from the lookup: "&foo;" at offset 0 returns 5
                        // with codePoint -1.
                        codePoint = HtmlEntities.codePointOf(s);
                        pos++;
                        return pos;
                    } else {
                        return offset + 1;
                    }
                }
            }
            // "&..."
        }
    } // parseEntity

}
