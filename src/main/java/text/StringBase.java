package text;

abstract class StringBase {
    /**
     * Pads with spaces, the default pad character.
     */
    static String padStart(String s, int length) {
        // A negative length throws IllegalArgumentException; a length not above s.length returns s
        // as it is.
        return kotlin.text.StringsKt.padStart(s, length, ' ');
    }
}
