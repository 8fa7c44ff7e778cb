package app.cache;

import app.util.CharBuilder;
import app.util.EntityParser;

/**
 * Decoder for the special entities in html content.
 */
class EntityDecoder {
    private CharBuilder buffer = new CharBuilder(64);
    private EntityParser entities = new EntityParser();
    char[] output;

    /**
     * Copies text from start up to the closing "<>" with entities decoded and tags dropped,
     * storing it in output; returns the index after "<>". Input without "<>" runs past the end of
     * the array.
     */
    int decodeEntities(char[] chars, int start) {
        var sb = buffer;
        sb.clear();
        output = null;
        var j = start;
        final var n = chars.length;
        out:
        for (var i = start; ; ) {
            // find the next entity or tag
            char c, st;
            L1:
            for (; ; ++i) {
                c = chars[i];
                if (c == '&') {
                    st = '&';
                    break L1;
                }
                if (c == '<') {
                    st = '<';
                    break L1;
                }
            }
            // copy what have got so far
            if (j < i) sb.append(chars, j, i - j);
            if (st == '&') { // &xxx;
                // entity, try to detect and decode
                j = entities.parseEntity(chars, i, n);
                final var cp = entities.codePoint;
                if (cp >= 0) {
                    // A code point above 0xFFFF is cut to its low 16 bits by this cast.
                    sb.append((char) cp);
                } else
                    sb.append(chars, i, j - i);
                i = j;
            } else { // tag, or "<>" at the end
                ++i;
                // Only "<>" ends the content; any other tag is skipped to its '>'.
                if (chars[i] == '>') {
                    j = ++i;
                    break out;
                }
                while (chars[i] != '>') ++i;
                j = ++i;
            }
        }
        sb.removeTrailing(' '); // remove trailing spaces
        final var sz = sb.length();
        final var cc = new char[sz];
        System.arraycopy(sb.getBuffer(), 0, cc, 0, sz);
        output = cc;
        return j;
    }
}
