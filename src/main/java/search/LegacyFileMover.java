/*
 * Moves each known search properties file from an old directory into the current search directory,
 * then deletes the old directory recursively. A failed move is logged and appended to the caller's
 * message buffer under tag, and the remaining files are still tried.
 */
package search;

import com.gmail.aosoan.util.AoLog;

import app.util.FileOps;

import app.helpers.LineBuffer;

import java.io.File;
import java.io.IOException;

public abstract class LegacyFileMover {
    public static void moveFiles(String dir, String tag, LineBuffer msgBuf) {
        // With a trailing separator, file names can be joined to dir by plain concatenation.
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }

        String srcDir = dir;
        String dstDirName = SearchUtils.getSearchDir();
        for (String name : PropFileNames.PROP_FILE_NAMES) {
            String path = srcDir + name;
            File src = new File(path);
            if (src.exists()) {
                String destPath = dstDirName + name;
                try {
                    FileOps.move(path, destPath);
                } catch (IOException e) {
                    AoLog.d(e.toString());
                    String message = tag + "\n" + e.getMessage() + "\n";
                    msgBuf.appendLine(message);
                }
            }
        }

        FileOps.deleteRecursivelyByPath(dir);
    }
}
