/*
 * Parses the integer part of dotted numeric strings, cutting at the first dot.
 */
package app.helpers;

public abstract class DottedNumbers {
    public static String getPrefixBeforeDot(String s) {
        int ind = s.indexOf('.');
        if (ind < 0) {
            return s;
        }
        return s.substring(0, ind);
    }

    public static long parseLeadingLong(String s) {
        long n = 0;
        String prefix = getPrefixBeforeDot(s);
        // Any prefix that does not parse leaves n at 0: "12.5" gives 12, "-3.7" gives -3, and ".5"
        // and "abc" give 0.
        try {
            n = Long.parseLong(prefix);
        } catch (NumberFormatException ex) {
        }
        return n;
    }
}
