/*
 * Sets up and empties scratch directories: init prepares tmp and tmp2 under the app files path,
 * and initExternal prepares tmp under the external storage directory on demand. The three path
 * fields are shared static state, null until the matching setup succeeds, and the getters return
 * them as they are.
 */
package app.base;

import com.gmail.aosoan.util.AoLog;

import app.util.FileOps;

import java.io.File;
import java.io.IOException;

/**
 * Temporary working directories of the app.
 */
public abstract class TempDirectory {
    private static String tmpDir;
    private static String tmp2Dir;
    private static String externalTmpDir;

    /**
     * Clear the second temporary directory.
     */
    public static void clearTmp2() {
        FileOps.deleteContentsByPath(tmp2Dir, true);
    }

    public static String getTmpDir() {
        return tmpDir;
    }

    public static String getExternalTmpDir() {
        return externalTmpDir;
    }

    /**
     * Create the temporary directories where data can be written; an
     * existing tmp directory is cleared.
     */
    public static void init() {
        String tmpDirTmp = StoragePaths.getFilesPath()
                + "tmp" + File.separator;
        File fnew = new File(tmpDirTmp);
        if (!fnew.exists()) {
            try {
                FileOps.createDirectory(fnew);
            } catch (IOException e) {
                AoLog.d(e.toString());
                // Failing to create the internal directory is fatal: it is logged and rethrown
                // unchecked, leaving tmpDir and tmp2Dir unchanged.
                throw new RuntimeException(e);
            }
        } else {
            FileOps.deleteContents(fnew, true);
        }

        String tmp2DirTmp = StoragePaths.getFilesPath()
                + "tmp2" + File.separator;
        fnew = new File(tmp2DirTmp);
        // Unlike tmp, an existing tmp2 is kept as it is; only clearTmp2 empties it.
        if (!fnew.exists()) {
            try {
                FileOps.createDirectory(fnew);
            } catch (IOException e) {
                AoLog.d(e.toString());
                throw new RuntimeException(e);
            }
        }

        // Both fields are assigned only after both directories exist, so a failed call publishes
        // neither path.
        tmpDir = tmpDirTmp;
        tmp2Dir = tmp2DirTmp;
    }

    /**
     * Create temporary directory on external storage media.
     * 
     * @return true on success, false on failure
     */
    public static boolean initExternal() {
        if (externalTmpDir != null) {
            return true;
        }
        // Returns false while externalTmpDir stays null, so a later call tries again.
        if (!StoragePaths.ensureDirectory()) {
            return false;
        }
        String tmpDirTmp = StoragePaths.getDirPath()
                + "tmp" + File.separator;
        File fnew = new File(tmpDirTmp);
        if (!fnew.exists()) {
            try {
                FileOps.createDirectory(fnew);
            } catch (IOException e) {
                AoLog.d(e.toString());
                // Unlike init, a creation failure here is reported as false instead of thrown.
                return false;
            }
        } else {
            FileOps.deleteContents(fnew, true);
        }

        externalTmpDir = tmpDirTmp;
        return true;
    }

    public static void clearExternal() {
        FileOps.deleteContentsByPath(tmpDir, true);
        // Resetting to null makes the next initExternal rebuild and empty the external directory
        // instead of returning early.
        externalTmpDir = null;
    }
}
