/*
 * Pairs a pattern history with search options and caches a SearchMatcher for the latest pattern,
 * dropping the cache when the front pattern or the options change. isModified combines the
 * history's dirty flag with a local flag set by option changes. reset clears both, and
 * SearchStorage calls it after a successful save.
 */
package search;

import app.util.StringHistory;

public class SearchState {
    private boolean modified;

    private final StringHistory history;
    private final SearchOptions options;
    private SearchMatcher matcher = null;

    public SearchState(StringHistory aHistory, SearchOptions aOptions) {
        history = aHistory;
        options = aOptions;
        reset();
    }

    public void reset() {
        history.clearDirty();
        modified = false;
    }

    public void clearHistory() {
        history.clear();
    }

    public SearchMatcher getMatcher() {
        if (matcher == null) {
            // With an empty history the pattern is null and create returns null, so the cache
            // stays empty and is retried on the next call.
            matcher = SearchMatcher.create(getLatestPattern(), options);
        }
        return matcher;
    }

    public StringHistory getHistory() {
        return history;
    }

    public String getLatestPattern() {
        if (history.size() == 0) {
            return null;
        } else {
            return history.get(0);
        }
    }

    public SearchOptions getOptions() {
        return options;
    }

    public boolean isModified() {
        return history.isDirty() || modified;
    }

    public void removePattern(String newPattern) {
        if (history.moveToFront(newPattern)) {
            matcher = null;
        }
    }

    public void setOptions(SearchOptions newOptions) {
        if (!options.sameAs(newOptions)) {
            options.copyFrom(newOptions);
            modified = true;
            matcher = null;
        }
    }
}
