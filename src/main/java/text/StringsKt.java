/*
 * Collects string and char-sequence helpers under one static type, sending each call either to
 * kotlin's StringsKt or to CharSequenceOps, StringOps, SubstringOps or StringBase, and inheriting
 * StringBase's statics. The overloads that end in an int and an Object follow kotlin's synthetic
 * default-argument shape, where that int is a bit mask of the arguments left at their defaults.
 */
package text;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Public facade: every method forwards its arguments unchanged to kotlin's StringsKt or a helper
 * class, so rules on nulls, ranges and empty input live in the delegate.
 */
public abstract class StringsKt extends StringBase {
    public static CharSequence trim(CharSequence $this$trim) {
        // kotlin trims characters that Char.isWhitespace accepts, a wider set than the <= ' ' rule
        // of String.trim.
        return kotlin.text.StringsKt.trim($this$trim);
    }

    public static boolean contains(CharSequence $this$contains, CharSequence other, boolean ignoreCase, int i, Object obj) {
        return CharSequenceOps.contains($this$contains, other, ignoreCase, i, obj);
    }

    public static boolean contains(CharSequence $this$contains, char c, boolean ignoreCase, int i, Object obj) {
        return CharSequenceOps.contains($this$contains, c, ignoreCase, i, obj);
    }

    public static int indexOf(CharSequence $this$indexOf, String string, int startIndex, boolean ignoreCase, int i, Object obj) {
        return CharSequenceOps.indexOf($this$indexOf, string, startIndex, ignoreCase, i, obj);
    }

    public static int indexOf(CharSequence $this$indexOf, char c, int startIndex, boolean ignoreCase, int i, Object obj) {
        return CharSequenceOps.indexOf($this$indexOf, c, startIndex, ignoreCase, i, obj);
    }

    public static int lastIndexOf(CharSequence $this$lastIndexOf, char c, int startIndex, boolean ignoreCase, int i, Object obj) {
        return CharSequenceOps.lastIndexOf($this$lastIndexOf, c, startIndex, ignoreCase, i, obj);
    }

    public static void appendElement(Appendable appendable, Object element, Function1 transform) throws IOException {
        // Declares IOException because Appendable.append can throw it.
        kotlin.text.StringsKt.appendElement(appendable, element, transform);
    }

    /**
     * Boxed return type, so null is a possible result; when it occurs is decided by kotlin's StringsKt.
     */
    public static Integer toIntOrNull(String $this$toIntOrNull) {
        // For example, "12" gives 12, while "abc" and "2147483648", which is past the Int range,
        // both give null.
        return kotlin.text.StringsKt.toIntOrNull($this$toIntOrNull);
    }

    public static Long toLongOrNull(String $this$toLongOrNull) {
        // Same as toIntOrNull but for Long; a value beyond the Long range gives null.
        return kotlin.text.StringsKt.toLongOrNull($this$toLongOrNull);
    }

    public static String removePrefix(String $this$removePrefix, CharSequence prefix) {
        // A string without the prefix comes back unchanged, e.g. removePrefix("abc", "x") gives
        // "abc".
        return kotlin.text.StringsKt.removePrefix($this$removePrefix, prefix);
    }

    public static String substringAfter(String $this$substringAfter, String delimiter, int i, Object obj) {
        return SubstringOps.substringAfter($this$substringAfter, delimiter, i, obj);
    }

    public static String substringAfterLast(String $this$substringAfterLast, char delimiter, String missingDelimiterValue, int i, Object obj) {
        return CharSequenceOps.substringAfterLast($this$substringAfterLast, delimiter, missingDelimiterValue, i, obj);
    }

    public static String substringBefore(String $this$substringBefore, char delimiter, String missingDelimiterValue, int i, Object obj) {
        return CharSequenceOps.substringBefore($this$substringBefore, delimiter, missingDelimiterValue, i, obj);
    }

    public static String replaceAfter(String $this$replaceAfter, String delimiter, String replacement, int i, Object obj) {
        return CharSequenceOps.replaceAfter($this$replaceAfter, delimiter, replacement, i, obj);
    }

    public static String replaceBefore(String $this$replaceBefore, String delimiter, String replacement, int i, Object obj) {
        return CharSequenceOps.replaceBefore($this$replaceBefore, delimiter, replacement, i, obj);
    }

    public static String concatToString(char[] $this$concatToString) {
        return kotlin.text.StringsKt.concatToString($this$concatToString);
    }

    /**
     * startIndex and endIndex are passed on unchecked; any validation happens in kotlin's StringsKt.
     */
    public static String concatToString(char[] $this$concatToString, int startIndex, int endIndex) {
        // endIndex is exclusive: for the chars a, b, c with 1 and 3 the result is "bc".
        return kotlin.text.StringsKt.concatToString($this$concatToString, startIndex, endIndex);
    }

    public static String removeSuffix(String $this$removeSuffix, CharSequence suffix) {
        // A string without the suffix comes back unchanged.
        return kotlin.text.StringsKt.removeSuffix($this$removeSuffix, suffix);
    }

    public static String take(CharSequence $this$take, int n) {
        // Returns at most n leading chars, so "abc" with 5 gives "abc"; kotlin rejects a negative
        // n with IllegalArgumentException.
        return kotlin.text.StringsKt.take($this$take, n).toString();
    }

    public static boolean regionMatches(String $this$regionMatches, String other, int thisOffset, boolean ignoreCase) {
        // True when other appears in the string starting at thisOffset, e.g. ("hello", "ll", 2,
        // false) gives true and offset 1 gives false.
        return kotlin.text.StringsKt.startsWith($this$regionMatches, other, thisOffset, ignoreCase);
    }

    public static String replace(String $this$replace, char oldChar, char newChar, boolean ignoreCase, int i, Object obj) {
        return StringOps.replace($this$replace, oldChar, newChar, ignoreCase, i, obj);
    }

    public static String replace(String $this$replace, String oldValue, String newValue, boolean ignoreCase, int i, Object obj) {
        return StringOps.replace($this$replace, oldValue, newValue, ignoreCase, i, obj);
    }

    public static boolean regionMatchesAt(String $this$regionMatchesAt, String other, int thisOffset, boolean ignoreCase, int i, Object obj) {
        return StringOps.regionMatchesAt($this$regionMatchesAt, other, thisOffset, ignoreCase, i, obj);
    }

    public static boolean startsWith(String $this$startsWith, String prefix, boolean ignoreCase, int i, Object obj) {
        return StringOps.startsWith($this$startsWith, prefix, ignoreCase, i, obj);
    }

    /**
     * Shorter startsWith without the trailing pair; it reaches a separate overload.
     */
    public static boolean startsWith(String $this$startsWith, String prefix, boolean ignoreCase) {
        // With ignoreCase true, "Hello" starts with "he"; with false it does not.
        return kotlin.text.StringsKt.startsWith($this$startsWith, prefix, ignoreCase);
    }

    public static boolean endsWith(String $this$endsWith, String suffix, boolean ignoreCase, int i, Object obj) {
        return StringOps.endsWith($this$endsWith, suffix, ignoreCase, i, obj);
    }

    public static List split(CharSequence $this$split, char[] delimiters, boolean ignoreCase, int limit, int i, Object obj) {
        return CharSequenceOps.split($this$split, delimiters, ignoreCase, limit, i, obj);
    }

    public static String padStart(String $this$padStart, int length) {
        return StringBase.padStart($this$padStart, length);
    }
}
