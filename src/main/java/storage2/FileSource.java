/*
 * Represents a file either by filesystem path or by content Uri, and each operation branches on
 * which one was set. Uri sources go through the app's ContentResolver or DocumentFile, and path
 * sources through java.io.File and file streams. The public constructors set only one of the two
 * fields.
 */
package storage2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.gmail.aosoan.ciisaa.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSource {
    private final String path;
    private final Uri uri;

    public FileSource(String path) {
        this(path, null);
    }

    public FileSource(Uri uri) {
        this(null, uri);
    }

    private FileSource(String path, Uri uri) {
        this.path = path;
        this.uri = uri;
    }

    public static String queryDisplayName(Uri uri) {
        Context context = App.getInstance();
        String col = MediaStore.MediaColumns.DISPLAY_NAME;
        String[] projection = new String[]{col};
        // Queries only the display-name column; a null cursor, a missing column or no rows all
        // leave the result empty.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String name = "";
        if (cursor != null) {
            try {
                int col_idx = cursor.getColumnIndex(col);
                if (col_idx >= 0) {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(col_idx);
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading throws.
                cursor.close();
            }
        }
        return name;
    }

    public boolean exists2() {
        if (uri != null) {
            DocumentFile file = DocumentFile.fromSingleUri(App.getInstance(), uri);
            if (file == null) {
                return false;  //TODO: how to handle?
            }
            return file.exists();
        }
        // Without a uri, path must be non-null; an empty path reports false without touching the
        // file system.
        if (path.length() > 0) {
            return new File(path).exists();
        } else {
            return false;
        }
    }

    public String getName2() {
        if (uri != null) {
            return queryDisplayName(uri);
        }
        if (path.length() > 0) {
            return new File(path).getName();
        } else {
            return "";
        }
    }

    /**
     * Null for a source built from a Uri.
     */
    public String getPath() {
        return path;
    }

    public InputStream openInputStream2() throws FileNotFoundException {
        if (uri != null) {
            return App.getInstance().getContentResolver().openInputStream(uri);
        } else {
            return new FileInputStream(path);
        }
    }

    public OutputStream openOutputStream2() throws FileNotFoundException {
        if (uri != null) {
            return App.getInstance().getContentResolver().openOutputStream(uri);
        } else {
            // FileOutputStream creates the file at path or truncates an existing one.
            return new FileOutputStream(path);
        }
    }
}
