package text;

/**
 * ASCII characters that may continue a URL written as plain text in a post. An '&' starts an
 * entity in the stored text, so it ends the URL.
 */
public abstract class UrlChars {
    /**
     * Only covers 0..127, so callers must range-check a char before indexing.
     */
    public static final boolean[] accepted = new boolean[128];

    static {
        for (char c = 'a'; c <= 'z'; c++) accepted[c] = true;
        for (char c = 'A'; c <= 'Z'; c++) accepted[c] = true;
        for (char c = '0'; c <= '9'; c++) accepted[c] = true;
        // '&' and '"' are not listed, so either one ends the URL.
        for (char c : "-._~:/?#[]@!$'()*+,;=%".toCharArray()) accepted[c] = true;
    }
}
