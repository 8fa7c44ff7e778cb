package text;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * The calls whose trailing (i, obj) pair is a mask of the arguments left out: each bit set takes
 * that argument's default (false for ignoreCase, the receiver for a missing-delimiter value).
 */
abstract class CharSequenceOps {
    static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase, int i, Object obj) {
        // Bit 2 is ignoreCase, the second argument after the receiver. other has no default, so
        // bit 1 is never read.
        return StringsKt.contains(s, other, (i & 2) == 0 && ignoreCase);
    }

    static boolean contains(CharSequence s, char c, boolean ignoreCase, int i, Object obj) {
        return StringsKt.contains(s, c, (i & 2) == 0 && ignoreCase);
    }

    static int indexOf(CharSequence s, String string, int startIndex, boolean ignoreCase, int i, Object obj) {
        // Bit 2 is startIndex, whose default is 0; bit 4 is ignoreCase.
        return StringsKt.indexOf(s, string, (i & 2) != 0 ? 0 : startIndex, (i & 4) == 0 && ignoreCase);
    }

    static int indexOf(CharSequence s, char c, int startIndex, boolean ignoreCase, int i, Object obj) {
        return StringsKt.indexOf(s, c, (i & 2) != 0 ? 0 : startIndex, (i & 4) == 0 && ignoreCase);
    }

    static int lastIndexOf(CharSequence s, char c, int startIndex, boolean ignoreCase, int i, Object obj) {
        // A left-out startIndex searches back from length - 1, which is -1 for an empty s.
        return StringsKt.lastIndexOf(s, c, (i & 2) != 0 ? s.length() - 1 : startIndex, (i & 4) == 0 && ignoreCase);
    }

    static String substringAfterLast(String s, char delimiter, String missingDelimiterValue, int i, Object obj) {
        // Bit 2 is the missing-delimiter value. When it is set, s comes back unchanged if the
        // delimiter is absent.
        return StringsKt.substringAfterLast(s, delimiter, (i & 2) != 0 ? s : missingDelimiterValue);
    }

    static String substringBefore(String s, char delimiter, String missingDelimiterValue, int i, Object obj) {
        return StringsKt.substringBefore(s, delimiter, (i & 2) != 0 ? s : missingDelimiterValue);
    }

    /**
     * No missing-delimiter value is passed in, so the receiver is returned when there is no
     * delimiter.
     */
    static String replaceAfter(String s, String delimiter, String replacement, int i, Object obj) {
        return StringsKt.replaceAfter(s, delimiter, replacement, s);
    }

    static String replaceBefore(String s, String delimiter, String replacement, int i, Object obj) {
        // As in replaceAfter, the receiver is the missing-delimiter value whatever the mask.
        return StringsKt.replaceBefore(s, delimiter, replacement, s);
    }

    static List split(CharSequence s, char[] delimiters, boolean ignoreCase, int limit, int i, Object obj) {
        // A left-out limit is 0, meaning no limit.
        return StringsKt.split(s, delimiters, (i & 2) == 0 && ignoreCase, (i & 4) != 0 ? 0 : limit);
    }
}
