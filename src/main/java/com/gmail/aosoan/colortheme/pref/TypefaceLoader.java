/*
 * Copies a font source into a uniquely named temp file and builds a Typeface from that file. The
 * temp file is deleted afterward, and null is returned when the copy or the load fails.
 */
package com.gmail.aosoan.colortheme.pref;

import android.graphics.Typeface;

import app.base.TempDirectory;
import app.util.FileOps;
import storage2.FileSource;

import com.gmail.aosoan.util.AoLog;
import com.gmail.aosoan.util.IoUtils;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

abstract class TypefaceLoader {
    static Typeface loadTypeface(FileSource theme) {
        String tempFileName = FileOps.uniqueName("typeface");
        String filePath = TempDirectory.getTmpDir() + tempFileName;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // On any failure both streams are closed and the error rethrown; only an IOException
            // becomes a null result in the outer catch.
            try {
                in = theme.openInputStream2();
                out = new FileOutputStream(filePath);
                IoUtils.copy(in, out);
                out.flush();
                FileDescriptor fd = out.getFD();
                // Syncing forces the copied bytes to storage before the file is read back by path.
                fd.sync();
            } catch (Throwable th) {
                IoUtils.closeInputStream(in);
                IoUtils.closeStream(out, false);
                throw th;
            }
            IoUtils.closeInputStream(in);
            IoUtils.closeStream(out, true);
        } catch (IOException err2) {
            AoLog.logError(err2.toString());
            // Removes the partly written temp file.
            FileOps.deleteFileByPath(filePath);
            return null;
        }
        // A RuntimeException from createFromFile means an unreadable font; the finally block
        // deletes the temp file whether loading succeeded or failed.
        try {
            return Typeface.createFromFile(filePath);
        } catch (RuntimeException err1) {
            AoLog.logError(err1.toString());
            return null;
        } finally {
            FileOps.deleteFileByPath(filePath);
        }
    }
}
