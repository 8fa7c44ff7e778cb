package text;

abstract class SubstringOps {
    /**
     * No missing-delimiter value is passed in, so the receiver is returned when there is no
     * delimiter.
     */
    static String substringAfter(String s, String delimiter, int i, Object obj) {
        // The mask is ignored: delimiter has no default, and the receiver is always passed.
        return kotlin.text.StringsKt.substringAfter(s, delimiter, s);
    }
}
