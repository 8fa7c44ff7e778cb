package app.util;

/**
 * Character classes of the JSON grammar (RFC 8259).
 */
public abstract class JsonCharacters {

    public static boolean isWhitespace(char c) {
        // Only the four whitespace characters of the grammar; other Unicode spaces are not
        // skipped.
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    public static boolean isDigit(char c) {
        return '0' <= c && c <= '9';
    }

    public static boolean isHexDigit(char c) {
        return isDigit(c) || ('a' <= c && c <= 'f') || ('A' <= c && c <= 'F');
    }

    /**
     * True for a character that would continue a bare token (true, false, null or a number):
     * anything but white space and the structural characters.
     */
    public static boolean isTokenChar(char c) {
        switch (c) {
            case '{':
            case '}':
            case '[':
            case ']':
            case ':':
            case ',':
            case '"':
                return false;
            default:
                // Any other character, letters and non-ASCII included, continues the token, so
                // "12ab" reads as one token.
                return !isWhitespace(c);
        }
    }
}
