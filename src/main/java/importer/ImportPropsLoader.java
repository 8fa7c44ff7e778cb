/*
 * Applies an import described by an import.props file in the primary import directory, so
 * ImportPaths.initPrimary must have run first. The keys log, ng and post name source directories
 * that SafeFileReplacer swaps in for LogDirectory's, ThemeStorage's and PostDirectory's
 * directories, and the search key is handed to LegacyFileMover. Failures are added to errLines,
 * each with a localized prefix for its key, rather than thrown.
 */
package importer;

import android.content.Context;

import com.gmail.aosoan.colortheme.pref.ThemeStorage;
import com.gmail.aosoan.forum.post.PostDirectory;
import com.gmail.aosoan.util.AoLog;

import app.base.ResourceIds;
import app.base.TempDirectory;

import app.cache.LogDirectory;

import app.helpers.LineBuffer;

import app.util.FileOps;

import prefs.IniReader;
import prefs.PrefsStore;

import search.LegacyFileMover;

import java.io.File;
import java.io.IOException;

public abstract class ImportPropsLoader {
    public static void importFromProps(Context ctx, LineBuffer errLines) {
        AoLog.logDebug("ENTERED");
        String config = ImportPaths.getPrimary() + "import.props";
        // With no props file there is nothing to import.
        if (!new File(config).exists()) {
            return;
        }
        PrefsStore prefs;
        try {
            prefs = IniReader.open(config);
        } catch (IOException e) {
            errLines.appendLine(e.getMessage());
            return;
        } finally {
            // Deleted whether or not parsing succeeds, so a later call finds no file and returns
            // early.
            FileOps.deleteFileByPath(config);
        }
        String src = prefs.getString("log", null);
        if (src != null) {
            // The old log directory is moved to the external temp dir when LogDirectory is ready,
            // and to the internal one otherwise.
            String tmpDir = LogDirectory.isReady() ? TempDirectory.getExternalTmpDir() : TempDirectory.getTmpDir();
            SafeFileReplacer.replace(src, LogDirectory.getLogDir(), tmpDir, "log", ctx.getString(ResourceIds.import_log_error_message_prefix), errLines);
        }
        // Each key is handled on its own, and SafeFileReplacer catches its own IOExceptions, so a
        // failed log swap does not stop the later keys.
        String src2 = prefs.getString("ng", null);
        if (src2 != null) {
            SafeFileReplacer.replace(src2, ThemeStorage.getThemeDir(), TempDirectory.getTmpDir(), "ng", ctx.getString(ResourceIds.import_ng_error_message_prefix), errLines);
        }
        String src3 = prefs.getString("post", null);
        if (src3 != null) {
            SafeFileReplacer.replace(src3, PostDirectory.getBasePath(), TempDirectory.getTmpDir(), "post", ctx.getString(ResourceIds.import_post_error_message_prefix), errLines);
        }
        String src4 = prefs.getString("search", null);
        if (src4 != null) {
            LegacyFileMover.moveFiles(src4, ctx.getString(ResourceIds.import_search_jump_error_message_prefix), errLines);
        }
        AoLog.logDebug("EXITING");
    }
}
