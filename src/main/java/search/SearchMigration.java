/*
 * Converts old SharedPreferences search tables into the new properties files, deleting each old
 * XML file once its migration step has run. Three tables carry a pattern history plus three option
 * flags and go through SearchStorage. The sure-search table carries only a history and goes
 * through SearchProfileStore.
 */
package search;

import android.content.Context;
import android.content.SharedPreferences;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.ciisaa.suresearch.SearchProfile;
import com.gmail.aosoan.ciisaa.suresearch.SearchProfileStore;

import app.util.StringHistory;

import java.io.File;

/**
 * Migrates legacy SharedPreferences-based search files.
 */
abstract class SearchMigration {
    static void migrateLegacyFiles(Context context) {
        String sharedPrefsDir = getSharedPrefsDir(context);

        // The XML file is checked directly because getSharedPreferences returns an empty table for
        // a missing one. The table name is the file name without .xml.
        String fileName = "search_boardLists.xml";
        String filePath = sharedPrefsDir + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            migratePrefsFile(context, "search_boardLists", "boardLists.props");
            file.delete();
        }

        fileName = "search_subjects.xml";
        filePath = sharedPrefsDir + fileName;
        file = new File(filePath);
        if (file.exists()) {
            migratePrefsFile(context, "search_subjects", "subjects.props");
            file.delete();
        }

        fileName = "search_sure.xml";
        filePath = sharedPrefsDir + fileName;
        file = new File(filePath);
        if (file.exists()) {
            migratePrefsFile(context, "search_sure", "sure.props");
            file.delete();
        }

        fileName = "search_sureSearch.xml";
        filePath = sharedPrefsDir + fileName;
        file = new File(filePath);
        if (file.exists()) {
            migrateSureSearchFile(context, "search_sureSearch", "sureSearch2ch.props");
            file.delete();
        }
    }

    private static void migratePrefsFile(Context context, String oldName, String newName) {
        SearchState searchState = loadLegacySearchState(context, oldName);
        // writeAll true skips the isModified check, which a just-loaded state would fail because
        // SearchState's constructor resets it.
        SearchStorage.saveSessionTo(newName, searchState, true);
    }

    private static void migrateSureSearchFile(Context context, String oldName, String newName) {
        SearchProfile profile = loadLegacySureSearch(context, oldName);
        SearchProfileStore.saveProfileForced(newName, profile, true);
    }

    private static SearchState loadLegacySearchState(Context context, String table) {
        SharedPreferences prefs = context.getSharedPreferences(table, Context.MODE_PRIVATE);

        StringHistory history = new StringHistory(AppPrefs.getFontSizeSmall());
        int i = 0;
        // Reads patternMru_0, patternMru_1 and so on until the first missing key; if keys 0, 1 and
        // 3 exist, only 0 and 1 are read.
        while (true) {
            String pattern = prefs.getString("patternMru_" + i, null);
            if (pattern == null) break;
            history.add(pattern);
            i++;
        }

        // Missing flags default to false, giving case- and width-insensitive, non-regex options.
        boolean caseSensitive = prefs.getBoolean("caseSensitive", false);
        boolean widthSensitive = prefs.getBoolean("widthSensitive", false);
        boolean regex = prefs.getBoolean("regex", false);

        SearchOptions options = new SearchOptions(caseSensitive, widthSensitive, regex);
        return new SearchState(history, options);
    }

    /**
     * Uses the same history loop as loadLegacySearchState, but the sure-search table has no option
     * flags.
     */
    static SearchProfile loadLegacySureSearch(Context context, String table) {
        SharedPreferences prefs = context.getSharedPreferences(table, Context.MODE_PRIVATE);

        StringHistory history = new StringHistory(AppPrefs.getFontSizeSmall());
        int i = 0;
        while (true) {
            String pattern = prefs.getString("patternMru_" + i, null);
            if (pattern == null) break;
            history.add(pattern);
            i++;
        }

        return new SearchProfile(history);
    }

    private static String getSharedPrefsDir(Context context) {
        // The parent of the files directory is the app data directory, where Android keeps
        // shared_prefs.
        String filesPath = context.getFilesDir().getParent();
        if (!filesPath.endsWith(File.separator)) {
            filesPath = filesPath + File.separator;
        }
        return filesPath + "shared_prefs" + File.separator;
    }
}
