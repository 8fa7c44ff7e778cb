/*
 * Replaces whatever is at dst with src using two renames through a unique path in tmpDir, and
 * moves the old target back if the second rename fails. Errors are logged and appended to infos,
 * and afterwards anything left at src or at the temp path is deleted.
 */
package importer;

import com.gmail.aosoan.util.AoLog;

import app.helpers.LineBuffer;

import app.util.FileOps;

import java.io.File;
import java.io.IOException;

public abstract class SafeFileReplacer {
    public static void replace(String src, String dst, String tmpDir, String tmpPattern, String message, LineBuffer infos) {
        // tmpDir is joined to the name without a separator, so it must end with one.
        String tmp = tmpDir + FileOps.createUniqueName(tmpPattern, null);
        // Move the current target aside, then move the source into place; on failure put the target back
        try {
            FileOps.renameFileByPath(dst, tmp);
            try {
                FileOps.renameFileByPath(src, dst);
            } catch (IOException e) {
                try {
                    FileOps.renameFileByPath(tmp, dst);
                } catch (IOException ignored) {
                }
                throw e;
            }
        } catch (IOException e) {
            AoLog.logError(e.toString());
            infos.appendLine(message + "\n" + e.getMessage() + "\n");
        }
        // This also runs on failure: if the first rename fails, dst is untouched but src is still
        // deleted.
        File fileSrc = new File(src);
        if (fileSrc.exists()) {
            FileOps.deleteRecursively(fileSrc);
        }
        File fileTmp = new File(tmp);
        if (fileTmp.exists()) {
            FileOps.deleteRecursively(fileTmp);
        }
    }
}
