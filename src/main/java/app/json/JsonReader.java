package app.json;

import com.gmail.aosoan.util.IoUtils;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Utility to read JSON.
 */
public abstract class JsonReader {
    /**
     * Read JSON from the stream and return it as JsonObject.
     * A JSON array results in JsonTypeException.
     * @param is input JSON.
     * @throws IOException Reading is failed.
     * @throws JsonParseException Parse of JSON is failed.
     * @throws JsonTypeException Type error because of any inconsistency of JSON data.
     */
    public static JsonObject readStream(InputStream is)
        throws IOException, JsonParseException, JsonTypeException {
        // Always decodes as UTF-8, matching the encoding JsonOutput writes.
        final InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        try {
            return parse(reader);
        } finally {
            // Closing the reader also closes the caller's stream.
            IoUtils.closeReader(reader);
        }
    }

    public static JsonObject parse(Reader reader)
        throws IOException, JsonParseException, JsonTypeException {
        final StringBuilder strBuf = new StringBuilder();
        // The whole input is loaded into memory before parsing, read in 4096-char chunks.
        final char[] chars = new char[4096];
        do {
            int nread = reader.read(chars);
            if (nread < 0) {
                break;
            }
            strBuf.append(chars, 0, nread);
        } while (true);
        final JsonValue value = JsonParser.parse(strBuf.toString());
        // A top-level array parses without error, then asObject throws JsonTypeException.
        return value.asObject();
    }

    public static JsonObject readFile(String path) throws IOException, JsonParseException,
                                                          JsonTypeException {
        final FileInputStream in = new FileInputStream(path);
        try {
            return readStream(in);
        } finally {
            IoUtils.closeInputStream(in);
        }
    }
}
