/*
 * Serializes a JsonObject as UTF-8 text to a stream or to a file path. writeFile opens the file
 * and hands it to writeStream, which writes the text, flushes it, and syncs file streams to the
 * device.
 */
package app.json;

import com.gmail.aosoan.util.IoUtils;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Utility to write JSON to streams and files.
 */
public abstract class JsonOutput {
    /**
     * Write {@code json} as JSON into the stream.
     * @throws IOException Writing file is failed.
     */
    public static void writeStream(OutputStream stream, JsonObject json) throws IOException {
        // The whole JSON text is built in memory first, so nothing reaches the stream until
        // serialization has finished.
        final String jsonStr = json.toJsonString();
        final OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
        boolean succeeded = false;
        try {
            writer.write(jsonStr);
            writer.flush();
            // The flush only empties the writer's buffer into the stream. The sync also asks the
            // operating system to push the file's bytes to storage.
            if (stream instanceof FileOutputStream) {
                ((FileOutputStream)stream).getFD().sync();
            }
            // Set last so the close helper can tell a completed write from one cut short by an
            // exception.
            succeeded = true;
        } finally {
            IoUtils.closeWriter(writer, succeeded);
        }
    }

    public static void writeFile(String path, JsonObject obj) throws IOException {
        // Creates the file, or truncates an existing one, before anything is written.
        final FileOutputStream out = new FileOutputStream(path);
        boolean succeeded = false;
        try {
            writeStream(out, obj);
            succeeded = true;
        } finally {
            IoUtils.closeStream(out, succeeded);
        }
    }
}
