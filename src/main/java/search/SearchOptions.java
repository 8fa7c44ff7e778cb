/*
 * Holds the three search flags as a mutable value. clone and copyFrom copy all three, and sameAs
 * compares them field by field. SearchState keeps one instance and updates it in place, so the
 * reference it hands out stays the same.
 */
package search;

public class SearchOptions {
    private boolean caseSensitive;
    private boolean widthSensitive;
    private boolean regex;

    public SearchOptions(boolean aCaseSensitive, boolean aWidthSensitive, boolean aRegex) {
        caseSensitive = aCaseSensitive;
        widthSensitive = aWidthSensitive;
        regex = aRegex;
    }

    @Override
    public SearchOptions clone() {
        return new SearchOptions(caseSensitive, widthSensitive, regex);
    }

    /**
     * newOptions must be non-null. Values are copied, not the reference, so later changes to
     * newOptions do not carry over.
     */
    public void copyFrom(SearchOptions newOptions) {
        caseSensitive = newOptions.caseSensitive;
        widthSensitive = newOptions.widthSensitive;
        regex = newOptions.regex;
    }

    public boolean sameAs(SearchOptions newOptions) {
        if (newOptions == null) return false;

        if (caseSensitive != newOptions.caseSensitive) return false;
        if (widthSensitive != newOptions.widthSensitive) return false;
        if (regex != newOptions.regex) return false;

        return true;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isRegex() {
        return regex;
    }

    public boolean isWidthSensitive() {
        return widthSensitive;
    }
}
