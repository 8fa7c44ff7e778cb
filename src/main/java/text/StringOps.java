package text;

import kotlin.text.StringsKt;

/**
 * The calls whose trailing (i, obj) pair is a mask of the arguments left out; a bit set for
 * ignoreCase makes it false.
 */
abstract class StringOps {
    static String replace(String s, char oldChar, char newChar, boolean ignoreCase, int i, Object obj) {
        // In both replace overloads ignoreCase is the third argument after the receiver, hence bit
        // 4.
        return StringsKt.replace(s, oldChar, newChar, (i & 4) == 0 && ignoreCase);
    }

    static String replace(String s, String oldValue, String newValue, boolean ignoreCase, int i, Object obj) {
        return StringsKt.replace(s, oldValue, newValue, (i & 4) == 0 && ignoreCase);
    }

    static boolean regionMatchesAt(String s, String other, int thisOffset, boolean ignoreCase, int i, Object obj) {
        // Bit 2 is thisOffset, whose default is 0, and bit 4 is ignoreCase. This is startsWith at
        // an offset.
        return StringsKt.startsWith(s, other, (i & 2) != 0 ? 0 : thisOffset, (i & 4) == 0 && ignoreCase);
    }

    static boolean startsWith(String s, String prefix, boolean ignoreCase, int i, Object obj) {
        // Here ignoreCase is the second argument, so bit 2.
        return StringsKt.startsWith(s, prefix, (i & 2) == 0 && ignoreCase);
    }

    static boolean endsWith(String s, String suffix, boolean ignoreCase, int i, Object obj) {
        return StringsKt.endsWith(s, suffix, (i & 2) == 0 && ignoreCase);
    }
}
