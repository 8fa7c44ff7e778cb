/*
 * Loads and saves a SearchState as a properties file in the search directory, using patternMru_N
 * keys for the history and one boolean per option. Saving writes a temp file and moves it over the
 * target. Only a completed move resets the state's modified flags.
 */
package search;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.util.AoLog;

import app.base.TempDirectory;
import app.util.FileOps;
import app.util.StringHistory;

import prefs.IniReader;
import prefs.IniWriter;
import prefs.PrefsStore;

import java.io.IOException;

public abstract class SearchStorage {
    public static SearchState loadSession(String propName) {
        String fileName = SearchUtils.getSearchDir() + propName;

        PrefsStore prefs;
        try {
            // A missing or unreadable file falls back to an empty store, giving an empty history
            // and all-false options.
            prefs = IniReader.open(fileName);
        } catch (IOException e) {
            AoLog.d(e.toString());
            prefs = new PrefsStore();
        }

        StringHistory history = new StringHistory(AppPrefs.getFontSizeSmall());
        int i = 0;
        // Stops at the first missing index, which matches the contiguous keys that saveSessionTo
        // writes.
        while (true) {
            String pattern = prefs.getString("patternMru_" + i, null);
            if (pattern == null) break;
            history.add(pattern);
            i++;
        }

        boolean caseSensitive = prefs.getBoolean("caseSensitive", false);
        boolean widthSensitive = prefs.getBoolean("widthSensitive", false);
        boolean regex = prefs.getBoolean("regex", false);

        SearchOptions options = new SearchOptions(caseSensitive, widthSensitive, regex);
        return new SearchState(history, options);
    }

    public static void saveSession(String propName, SearchState searchState) {
        saveSessionTo(propName, searchState, false);
    }

    public static void saveSessionTo(String propName, SearchState searchState, boolean writeAll) {
        // saveSession passes false, so only changed states are written; migration passes true to
        // force the write.
        if (!writeAll && !searchState.isModified()) return;

        // A fresh store means that extra patterns left in the old file are not carried over.
        PrefsStore prefs = new PrefsStore();

        StringHistory history = searchState.getHistory();
        int nhistory = history.size();
        for (int i = 0; i < nhistory; ++i) {
            String pattern = history.get(i);
            prefs.setString("patternMru_" + i, pattern);
        }

        SearchOptions options = searchState.getOptions();
        prefs.setBoolean("caseSensitive", options.isCaseSensitive());
        prefs.setBoolean("widthSensitive", options.isWidthSensitive());
        prefs.setBoolean("regex", options.isRegex());

        String filePath = SearchUtils.getSearchDir() + propName;
        // Writing to a temp file first keeps the target intact if the write fails partway.
        String tmpFile = TempDirectory.getTmpDir() + FileOps.tempName("search");
        boolean saved = false;
        try {
            IniWriter.writeToFile(tmpFile, prefs);
            FileOps.move(tmpFile, filePath);
            saved = true;
        } catch (IOException e) {
            // Failures are only logged; the state stays modified, so a later save tries again.
            AoLog.d(e.toString());
        } finally {
            // the temp file is removed only when it was not moved into place
            if (!saved) {
                FileOps.delete(tmpFile);
            }
        }
        if (saved) {
            searchState.reset();
        }
    }
}
