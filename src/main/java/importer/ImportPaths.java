/*
 * Holds two static import working directories: a primary one under StoragePaths.getFilesPath() and
 * a secondary one under StoragePaths.getDirPath(), each ending in "import" and a separator. The
 * init methods create the directory, or empty it if it already exists, before storing its path, so
 * getPrimary returns null until initPrimary succeeds. getSecondary only computes and caches the
 * path, while ensureSecondary prepares the directory once and reports failure as false. resetPaths
 * empties the primary directory and forgets the secondary path.
 */
package importer;

import com.gmail.aosoan.util.AoLog;

import app.base.StoragePaths;

import app.util.FileOps;

import java.io.File;
import java.io.IOException;

public abstract class ImportPaths {
    private static String primaryDir;
    private static String secondaryDir;

    public static String getPrimary() {
        return primaryDir;
    }

    public static String getSecondary() {
        if (secondaryDir == null) {
            secondaryDir = buildSecondaryPath();
        }
        return secondaryDir;
    }

    public static void initPrimary() throws IOException {
        String tmpPath = buildPrimaryPath();
        File tmpDir = new File(tmpPath);
        if (!tmpDir.exists()) {
            FileOps.createDirectory(tmpDir);
        } else {
            FileOps.deleteContents(tmpDir, true);
        }
        // Stored only after the directory is ready, so an IOException leaves the previous value in
        // place.
        primaryDir = tmpPath;
    }

    public static void initSecondary() throws IOException {
        // If ensureDirectory reports false, this returns without throwing and secondaryDir keeps
        // its old value.
        if (!StoragePaths.ensureDirectory()) {
            return;
        }
        String newDir = buildSecondaryPath();
        File tmpDir = new File(newDir);
        if (!tmpDir.exists()) {
            FileOps.createDirectory(tmpDir);
        } else {
            FileOps.deleteContents(tmpDir, true);
        }
        secondaryDir = newDir;
    }

    public static void clearPrimary() {
        // Does nothing until initPrimary has set the path; only the contents are deleted and the
        // directory itself stays.
        if (primaryDir != null) {
            FileOps.deleteContentsByPath(primaryDir, true);
        }
    }

    public static void clearSecondary() {
        if (secondaryDir != null) {
            FileOps.deleteContentsByPath(secondaryDir, true);
        }
    }

    public static void initPrimaryOrFail() {
        try {
            initPrimary();
        } catch (IOException e) {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }
    }

    private static String buildPrimaryPath() {
        return StoragePaths.getFilesPath() + "import" + File.separator;
    }

    private static String buildSecondaryPath() {
        return StoragePaths.getDirPath() + "import" + File.separator;
    }

    public static boolean ensureSecondary() {
        // Any non-null path counts as ready, including one that getSecondary cached without
        // creating the directory.
        if (secondaryDir != null) {
            return true;
        }
        try {
            initSecondary();
            return true;
        } catch (IOException e) {
            AoLog.logError(e.toString());
            return false;
        }
    }

    public static void resetPaths() {
        FileOps.deleteContentsByPath(primaryDir, true);
        // Nulled so the next getSecondary or ensureSecondary call rebuilds the path.
        secondaryDir = null;
    }
}
