/*
 * Holds a static theme directory path and creates that directory when the path is set; a null path
 * falls back to an "ng" folder under the app files path. Until setThemeDir or resetThemeDir runs,
 * getThemeDir returns null.
 */
package com.gmail.aosoan.colortheme.pref;

import app.base.StoragePaths;
import app.base.TempDirectory;
import app.util.FileOps;

import com.gmail.aosoan.util.AoLog;

import java.io.File;
import java.io.IOException;

public abstract class ThemeStorage {
    private static String themeDir;

    public static String getThemeDir() {
        return themeDir;
    }

    /**
     * The NG data directory as a part of an exported session ("ng/" in the archive).
     */
    public static String createSessionEntry() {
        return themeDir;
    }

    public static String getRootDir() {
        return TempDirectory.getTmpDir();
    }

    public static void resetThemeDir() {
        setThemeDir(null);
    }

    public static void setThemeDir(String path) {
        ensureThemeDir(path);
    }

    private static void ensureThemeDir(String path) {
        if (path == null) {
            // The files path is joined without a separator, so it must already end with one; the
            // result also ends with a separator.
            path = StoragePaths.getFilesPath() + "ng" + File.separator;
        }
        File dir = new File(path);
        if (!dir.isDirectory()) {
            try {
                FileOps.createDirectories(dir);
            } catch (IOException ex) {
                AoLog.logError(ex.toString());
                // The failure is rethrown unchecked and themeDir keeps its previous value.
                throw new RuntimeException(ex);
            }
        }
        // Assigned only after the directory exists.
        themeDir = path;
    }
}
