/*
 * Splits a header ending at "<>" into a name, an optional ID value and an optional BE value.
 * parseHeader finds the terminator and notes whether any other tag appears. It then scans
 * backwards from the space-trimmed end, so a BE key is met before the ID key to its left. The text
 * after BE: becomes source, the text between ID: and BE: becomes idChars, and what precedes the
 * keys is the name, passed through readBracketed when a tag was seen. Each call resets the three
 * fields.
 */
package app.cache;

import com.gmail.aosoan.download.sure.ResNumber;
import app.util.CharBuilder;

/**
 * Parser for a post header: the name, the part after "ID:" and the part
 * after "BE:", ended by "<>".
 */
class HeaderParser {
    String name; // text before "ID:" and "BE:"
    ResNumber source; // value after "BE:"
    char[] idChars; // characters after "ID:"
    private CharBuilder buffer;

    /**
     * Keeps only the text outside '<'…'>' pairs in chars[start, end) and drops trailing spaces, so
     * "<b>Bob</b> " yields "Bob"; the builder is created on first use and reused afterwards.
     */
    private String readBracketed(char[] chars, int start, int end) {
        // copies the text outside of <...> tags
        var sb = buffer;
        if (sb == null) buffer = sb = new CharBuilder(64);
        sb.clear();
        int state = 0, i = start, j = start;
        out:
        while (i < end) {
            switch (state) {
                case 0:
                    if (chars[i] == '<') {
                        if (j < i) sb.append(chars, j, i - j);
                        j = ++i;
                        state = 1;
                        if (j >= end) break out;
                    } else
                        i++;
                    break;
                case 1:
                    if (chars[i] == '>') {
                        j = ++i;
                        state = 0;
                    } else
                        i++;
                    if (j >= end) break out;
            }
        }
        if (state == 0 && j < i) sb.append(chars, j, i - j); // flush
        char buf[] = sb.getBuffer();
        int k = sb.length() - 1, len = k + 1;
        while (k >= 0 && buf[k] == ' ') len = k--; // remove trailing spaces
        return new String(buf, 0, len);
    }

    /**
     * Returns the index just past the "<>" terminator; for "Bob ID:abc BE:12<>" at 0 it sets name
     * "Bob", idChars "abc", source from "12" and returns 18.
     */
    int parseHeader(char[] chars, int start) {
        int i = start, hasTag = 0;
        name = null;
        idChars = null;
        source = null;
        for (; ; ) {
            if (chars[i] == '<') {
                i++;
                if (chars[i] == '>') {
                    i += 1;
                    break;
                }
                hasTag = 1;
            }
            i++;
        }
        int hostEnd = i - 1; // position of '>'
        int nameEnd = hostEnd - 2; // before '<'
        // skip trailing spaces, then scan backwards for "BE:" and "ID:"
        while (nameEnd >= start && chars[nameEnd] == ' ') nameEnd--;
        int nameEnd0 = nameEnd + 1;
        int idStart = -1, idEnd0 = nameEnd0, refStart = -1;
        scan:
        while (nameEnd >= start) {
            if (chars[nameEnd] == ':') {
                // Step back over the two key letters, so nameEnd points at the 'B' or 'I' that
                // starts a key.
                nameEnd -= 2;
                if (nameEnd < start) break;
                switch (chars[nameEnd]) {
                    case 'B':
                        if (chars[nameEnd + 1] == 'E') {
                            int idEnd = nameEnd - 1;
                            while (idEnd >= start && chars[idEnd] == ' ') idEnd--;
                            // The ID value stops before the spaces that precede BE:; in the
                            // example idEnd0 becomes 10.
                            if (idEnd > start) idEnd0 = idEnd + 1;
                            refStart = nameEnd;
                            nameEnd = idEnd;
                        }
                        break;
                    case 'I':
                        if (chars[nameEnd + 1] == 'D') {
                            idStart = nameEnd;
                            break scan;
                        }
                }
            }
            nameEnd--;
        }
        // A key at the start offset is ignored, because both checks require a position past start.
        if (refStart > start) {
            // The BE value runs from after "BE:" to the trimmed end, "12" in the example; anything
            // earlier must end before the separator at refStart-1.
            source = new ResNumber(chars, refStart + 3, nameEnd0);
            nameEnd0 = refStart - 1;
        }
        if (idStart > start) {
            nameEnd0 = idStart - 1;
            // Without a BE key idEnd0 is still the trimmed end, so the ID value reaches it.
            int idLength = idEnd0 - (idStart + 3);
            idChars = new char[idLength];
            System.arraycopy(chars, idStart + 3, idChars, 0, idLength);
        }
        // trim trailing spaces of the name
        int nameStart0 = nameEnd0 - 1;
        while (nameStart0 >= start && chars[nameStart0] == ' ') nameStart0--;
        nameStart0++;
        if (hasTag != 0)
            name = readBracketed(chars, start, nameStart0);
        else
            name = new String(chars, start, nameStart0 - start);
        return i;
    }
}
