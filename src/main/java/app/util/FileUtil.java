/*
 * Reads a whole file or stream into a String in a named charset; the path and file variants open a
 * FileInputStream and pass it to readStream.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class FileUtil {
    public static String readPathUtf8(String path) throws IOException {
        return readPath(path, "UTF-8");
    }

    public static String readPath(String path, String charset) throws IOException {
        File file = new File(path);
        return readFile(file, charset);
    }

    public static String readFile(File file, String charset) throws IOException {
        // This stream is closed here once it has been read, so the file handle is released.
        FileInputStream stream = new FileInputStream(file);
        try {
            return readStream(stream, charset);
        } finally {
            stream.close();
        }
    }

    /**
     * Reads the stream to its end but does not close it; that stays with the caller.
     */
    public static String readStream(InputStream stream, String charset) throws IOException {
        // Every byte is collected before decoding, so a multi-byte character split across two
        // 4096-byte chunks still decodes correctly; an unknown charset name surfaces as
        // UnsupportedEncodingException, an IOException.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];

        while(true) {
            int read = stream.read(chunk);
            if (read < 0) {
                break;
            }

            buffer.write(chunk, 0, read);
        }

        return buffer.toString(charset);
    }
}
