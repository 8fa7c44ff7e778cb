/*
 * Holds two file helpers: one removes a document only when its reported length is zero, and the
 * other copies a local file path into a FileSource output stream, syncing it to storage when it
 * can.
 */
package app.helpers;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.gmail.aosoan.ciisaa.App;
import com.gmail.aosoan.util.IoUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import storage2.FileSource;

public abstract class FileUtil {
    /**
     * Deletes the document at the uri if it is empty.
     *
     * @return true if deleted, else false
     */
    public static boolean deleteIfEmpty(Uri uri) {
        if (uri == null) {
            return false;
        }

        App app = App.getInstance();
        DocumentFile file = DocumentFile.fromSingleUri(app, uri);
        if (file == null) {
            return false;
        }

        if (file.length() > 0) {
            return false;
        }

        // Reached only for a non-null file whose length is 0, and the result is whatever
        // DocumentFile.delete reports.
        return file.delete();
    }

    public static void copyFileTo(String srcPath, FileSource dest) throws IOException {
        FileInputStream fis = new FileInputStream(srcPath);
        // The outer finally closes the input even when opening the destination stream throws.
        try {
            OutputStream fos = dest.openOutputStream2();
            boolean done = false;
            try {
                IoUtils.copy(fis, fos);
                fos.flush();
                // Only a file-backed stream exposes a descriptor to sync, and flush runs first so
                // buffered bytes are in the file before the sync.
                if (fos instanceof FileOutputStream) {
                    ((FileOutputStream) fos).getFD().sync();
                }
                done = true;
            } finally {
                IoUtils.closeStream(fos, done);
            }
        } finally {
            IoUtils.closeInputStream(fis);
        }
    }
}
