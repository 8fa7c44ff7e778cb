/*
 * Holds the search directory path, which ensureSearchDir sets and both getters return; until
 * migrateIfNeeded has run, they return null. Legacy migration runs only on the call that actually
 * creates the directory.
 */
package search;

import android.content.Context;

import app.base.StoragePaths;
import app.util.FileOps;

import com.gmail.aosoan.util.AoLog;

import java.io.File;
import java.io.IOException;

public abstract class SearchUtils {
    private static String searchDir;

    public static String getSearchDir() {
        return searchDir;
    }

    /**
     * The search directory as a part of an exported session ("search/" in the archive).
     */
    public static String createSessionEntry() {
        return searchDir;
    }

    public static void migrateIfNeeded(Context context) {
        if (ensureSearchDir()) {
            SearchMigration.migrateLegacyFiles(context);
        }
    }

    private static boolean ensureSearchDir() {
        String dirName = StoragePaths.getFilesPath() + "search" + File.separator;
        File dir = new File(dirName);
        boolean created = false;
        if (!dir.exists()) {
            try {
                FileOps.makeDirs(dir);
                created = true;
            } catch (IOException e) {
                AoLog.d(e.toString());
                // Failing to create the directory is fatal, because every search file path is
                // built from it.
                throw new RuntimeException(e);
            }
        }
        searchDir = dirName;
        return created;
    }
}
