/*
 * Holds the application-wide paths of the log directory and its bbs subdirectory, chosen by init
 * and again by reset. The external directory is used only when the preference asks for it, write
 * permission is granted and every setup step succeeds. Otherwise the internal files directory is
 * used, the preference is switched off and an error dialog is posted. The ready flag records that
 * the external directory was chosen, and getStorageDir uses it to pick the matching temporary
 * directory.
 */
package app.cache;

import android.content.Context;
import android.os.Handler;

import app.base.ResourceIds;
import app.base.StoragePaths;
import app.base.TempDirectory;
import app.dialog.DialogUtils;
import app.helpers.PermissionUtil;
import app.platform.ExternalStorage;
import app.util.FileOps;
import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.util.AoLog;

import java.io.File;
import java.io.IOException;

public abstract class LogDirectory {
    
    /**
     * Set along with logDir by createBbsDir. Both stay null until init has run.
     */
    private static String bbsDir;
    private static boolean ready;
    private static String logDir;

    public static synchronized String getBbsDir() {
        return bbsDir;
    }

    public static synchronized String getLogDir() {
        return logDir;
    }

    /**
     * The log directory as a part of an exported session ("log/" in the archive).
     */
    public static synchronized String createSessionEntry() {
        return logDir;
    }

    public static synchronized String getStorageDir() {
        if (ready) {
            return TempDirectory.getExternalTmpDir();
        }
        return TempDirectory.getTmpDir();
    }

    /**
     * Unlike reset, this neither synchronizes nor clears ready before choosing the directory.
     */
    public static void init(Context context) {
        prepare(context);
    }

    public static synchronized boolean isReady() {
        return ready;
    }

    public static synchronized void reset(Context context) {
        // Cleared first so that a fallback leaves ready false. Only a successful tryCreateLogDir
        // sets it again.
        ready = false;
        prepare(context);
    }

    // Falls back to internal storage and turns the setting off when the external log directory cannot be used.
    private static void prepare(Context context) {
        if (!AppPrefs.isLogExternal()) {
            useFallbackLogDir();
            return;
        }
        if (!PermissionUtil.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            useFallbackLogDir();
            AppPrefs.setLogExternal(false);
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. The dialog is shown later, when that Looper runs the posted task.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    String message = context.getString(ResourceIds.noStoragePermission) + "\n" + context.getString(ResourceIds.fallbackNotice);
                    DialogUtils.showErrorMessage(context, message);
                }
            });
        } else if (!tryCreateLogDir()) {
            useFallbackLogDir();
            AppPrefs.setLogExternal(false);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    String message = context.getString(ResourceIds.logDirUnavailable) + "\n" + context.getString(ResourceIds.fallbackNotice);
                    DialogUtils.showErrorMessage(context, message);
                }
            });
        }
    }

    /**
     * The steps must succeed in this order. logDir and ready change only after the bbs directory
     * exists and any leftover tmp entry under the log directory is deleted, so a failure leaves
     * both unchanged.
     */
    private static boolean tryCreateLogDir() {
        if (!StoragePaths.ensureDirectory()) {
            return false;
        }
        if (!TempDirectory.initExternal()) {
            return false;
        }
        if (!ExternalStorage.isMounted()) {
            return false;
        }
        String logDirPath = StoragePaths.getDirPath() + "log" + File.separator;
        File logDir2 = new File(logDirPath);
        // mkdir creates a single level, so it relies on ensureDirectory having made the parent.
        if (!logDir2.isDirectory() && !logDir2.mkdir()) {
            return false;
        }
        try {
            createBbsDir(logDirPath);
            String tmpPath = logDirPath + "tmp";
            File tmpDir = new File(tmpPath);
            if (tmpDir.exists()) {
                FileOps.deleteFile(tmpDir);
            }
            logDir = logDirPath;
            ready = true;
            return true;
        } catch (IOException e) {
            AoLog.d(e.toString());
            return false;
        }
    }

    /**
     * Has no further fallback: failing to create the internal directory is rethrown as an
     * unchecked exception.
     */
    private static void useFallbackLogDir() {
        String logDirPath = StoragePaths.getFilesPath() + "log" + File.separator;
        File logDir2 = new File(logDirPath);
        try {
            if (!logDir2.isDirectory()) {
                FileOps.createDirectories(logDir2);
            }
            createBbsDir(logDirPath);
            logDir = logDirPath;
        } catch (IOException e) {
            AoLog.d(e.toString());
            throw new RuntimeException(e);
        }
    }

    private static void createBbsDir(String logDirPath) throws IOException {
        String bbsDirPath = logDirPath + "bbs" + File.separator;
        File bbsDir2 = new File(bbsDirPath);
        if (!bbsDir2.exists()) {
            FileOps.createDirectory(bbsDir2);
        }
        bbsDir = bbsDirPath;
    }
}
