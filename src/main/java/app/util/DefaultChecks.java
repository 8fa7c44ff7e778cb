package app.util;

/**
 * String checks; every method takes null as empty.
 */
public abstract class DefaultChecks {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True when s holds nothing but white space (Character.isWhitespace or U+3000).
     */
    public static boolean isBlank(String s) {
        if (s == null) {
            return true;
        }
        // An empty string counts as blank, as does null.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isWhitespace(c) && c != '\u3000') {
                return false;
            }
        }
        return true;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isNullOrBlank(String s) {
        return isBlank(s);
    }

    /**
     * True for a stored cookie value (name, domain or path) that cannot be sent: null, empty, or
     * holding a control character, a space or a non-ASCII character.
     */
    public static boolean isRejected(String s) {
        if (isEmpty(s)) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // c <= ' ' covers the control characters and space; c >= 0x7f covers DEL and
            // everything beyond ASCII.
            if (c <= ' ' || c >= 0x7f) {
                return true;
            }
        }
        return false;
    }
}
