/*
 * Loads and saves a SearchProfile as a file in the search directory, one key per pattern named
 * patternMru_ plus its index from 0. Read and write failures are logged, not thrown, so the
 * callers always go on.
 */
package com.gmail.aosoan.ciisaa.suresearch;

import com.gmail.aosoan.util.AoLog;

import app.util.StringHistory;
import prefs.IniReader;
import prefs.IniWriter;
import prefs.PrefsStore;
import search.SearchUtils;

import com.gmail.aosoan.colortheme.pref.AppPrefs;

import java.io.IOException;

public abstract class SearchProfileStore {

    public static SearchProfile loadProfile(String filename) {
        String filepath = SearchUtils.getSearchDir() + filename;

        PrefsStore store;
        try {
            store = IniReader.open(filepath);
        } catch (IOException e) {
            AoLog.logError(e.toString());
            // An unreadable file gives an empty store and so an empty history.
            store = new PrefsStore();
        }

        StringHistory patterns = new StringHistory(AppPrefs.getFontSizeSmall());

        // Reads keys in index order and stops at the first missing one, so a file with keys 0, 1
        // and 3 loads only the first two.
        for (int i = 0; ; ++i) {
            String pattern = store.getString("patternMru_" + i, null);
            if (pattern == null)
                break;
            patterns.add(pattern);
        }

        return new SearchProfile(patterns);
    }

    public static void saveProfile(String filename, SearchProfile profile) {
        saveProfileForced(filename, profile, false);
    }

    public static void saveProfileForced(String filename, SearchProfile profile, boolean force) {
        // Without force, a clean history is skipped and the file is left as it is.
        if (!force && !profile.hasPatterns())
            return;

        PrefsStore store = new PrefsStore();
        StringHistory patterns = profile.getPatterns();
        int count = patterns.size();
        for (int i = 0; i < count; ++i) {
            // Writes entries in history order, so index 0 is the front entry, which the activity
            // shows as the initial query.
            store.setString("patternMru_" + i, patterns.get(i));
        }

        String filepath = SearchUtils.getSearchDir() + filename;
        try {
            IniWriter.writeToFile(filepath, store);
        } catch (IOException e) {
            AoLog.logError(e.toString());
        }

        // Marks the history clean even when the write failed, since the IOException is only
        // logged.
        profile.save();
    }
}
