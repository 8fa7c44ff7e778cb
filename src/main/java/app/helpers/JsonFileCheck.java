/*
 * Guesses whether a file holds a JSON object by checking that its first byte other than space,
 * tab, CR or LF is '{'.
 */
package app.helpers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import com.gmail.aosoan.util.IoUtils;

public abstract class JsonFileCheck {
    private static boolean startsWithBrace(InputStream is) {
        byte[] buf = new byte[512];
        try {
            // Reads in 512-byte chunks until a byte that is not whitespace appears; end of stream,
            // including an empty or all-whitespace file, gives false.
            while (true) {
                int n = is.read(buf);
                if (n < 0) {
                    return false;
                }
                for (int i = 0; i < n; i++) {
                    int b = buf[i];
                    if (b == '\t' || b == '\n' || b == '\r' || b == ' ') {
                        continue;
                    }
                    return b == '{';
                }
            }
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * A missing file or a read error also gives false, and once the stream is opened it is closed
     * in finally whatever the result.
     */
    public static boolean isJsonFile(String path) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException ex) {
            return false;
        }
        try {
            return startsWithBrace(fis);
        } finally {
            IoUtils.closeInputStream(fis);
        }
    }
}
