/*
 * Detects ZIP data by reading the first four bytes of a content URI or a file path and checking
 * for the "PK" signature. Opening failures, short reads and read errors all give false.
 */
package app.helpers;

import android.content.ContentResolver;
import android.net.Uri;

import com.gmail.aosoan.ciisaa.App;
import com.gmail.aosoan.util.IoUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class ZipDetector {
    public static boolean isZipUri(Uri uri) {
        App app = App.getInstance();
        ContentResolver r = app.getContentResolver();
        InputStream is;
        try {
            is = r.openInputStream(uri);
        } catch (FileNotFoundException ex) {
            return false;
        }
        // The stream is closed in finally whatever the check returns.
        try {
            return isZipStream(is);
        } finally {
            IoUtils.closeInputStream(is);
        }
    }

    private static boolean isZipStream(InputStream is) {
        byte[] buf = new byte[4];
        try {
            // A single read that returns fewer than four bytes counts as not ZIP.
            int len = is.read(buf);
            if (len != buf.length) {
                return false;
            }
            if (buf[0] != 'P' || buf[1] != 'K') {
                return false;
            }
            // After "PK", only 3 then 4, or 5 then 6, are accepted; any other pair gives false.
            if (buf[2] == 3 && buf[3] == 4) {
            } else if (buf[2] == 5) {
                if (buf[3] != 6)
                    return false;
            } else {
                return false;
            }
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    public static boolean isZipFile(String path) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException ex) {
            return false;
        }
        try {
            return isZipStream(fis);
        } finally {
            IoUtils.closeInputStream(fis);
        }
    }
}
