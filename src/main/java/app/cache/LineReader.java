/*
 * Base for readers that turn a text file of responses into parsed items. It wraps the stream in a
 * buffered character line reader and exposes one line at a time through buffer and offset. unread
 * pushes back one line, and subclasses build readResponses on top of readLine. The static
 * hasTagPairs checks a file's first line for "<>" separators without an instance.
 */
package app.cache;

import com.gmail.aosoan.util.AoLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public abstract class LineReader {
    protected final app.util.CharLineReader lineReader;
    /**
     * When set, the next readLine keeps the current buffer and offset instead of reading.
     */
    protected boolean pushedBack;
    protected char[] buffer;
    protected int offset;
    /**
     * Text given to the placeholder item built by errorResult.
     */
    public static final char[] errorMarker = new char[]{'<', 'E', 'R', 'R', 'O', 'R', '>'};

    // True when the first line of the file holds at least four "<>" separators.
    public static boolean hasTagPairs(String path, String encoding) {
        FileInputStream stream = null;
        app.util.ByteLineReader reader = null;
        boolean result = false;

        try {
            stream = new FileInputStream(path);
            reader = new app.util.ByteLineReader(stream, 2048);
            app.util.ByteArrayBuilder line = reader.readLine();
            int count = 0;
            if (line != null) {
                byte[] bytes = line.getBuffer();
                int size = line.getSize();
                int pos = 0;

                // Counts non-overlapping "<>" pairs. Each '<' is checked against the byte after
                // it, so "<<>" counts once, and "a<>b<>c<>d<>e" gives 4 and returns true.
                while(pos < size) {
                    byte b = bytes[pos];
                    ++pos;
                    if (b != '<') {
                        continue;
                    }

                    if (pos >= size) {
                        break;
                    }

                    if (bytes[pos] == '>') {
                        ++count;
                        ++pos;
                    }
                }
            }

            // Any I/O error leaves result false; errors while closing are only logged.
            if (count >= 4) {
                result = true;
            }
        } catch (IOException e) {
            AoLog.d(e.toString());
        } finally {
            if (reader == null) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        AoLog.d(e.toString());
                    }
                }
            } else {
                try {
                    reader.close();
                } catch (IOException e) {
                    AoLog.d(e.toString());
                }
            }

        }

        return result;
    }

    LineReader(InputStream stream, String encoding) {
        InputStreamReader reader;
        try {
            reader = new InputStreamReader(stream, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // createReader is called from this constructor, so an override runs before the subclass's
        // own field initializers.
        this.lineReader = this.createReader(reader, 8192);
    }

    protected app.util.CharLineReader createReader(Reader reader, int bufferSize) {
        return new app.util.CharLineReader(reader, bufferSize);
    }

    void close() throws IOException {
        this.lineReader.close();
    }

    abstract ReadResult readResponses(int startResNo) throws IOException;

    // Loads the next line right-aligned in its buffer; offset marks where it starts.
    protected void readLine() throws IOException {
        if (this.pushedBack) {
            this.pushedBack = false;
        } else {
            app.util.CharBuilder line = this.lineReader.readLine();
            if (line == null) {
                // At end of input buffer becomes null, which callers test to stop.
                this.buffer = null;
                this.offset = 0;
            } else {
                char[] chars = line.getBuffer();
                int length = line.length();
                // Moves the text to the end of the array so the line always ends at chars.length.
                // For a 10-char array holding "abcd", the text lands at indexes 6 to 9 and offset
                // is 6.
                int start = chars.length - length;
                if (start > 0) {
                    System.arraycopy(chars, 0, chars, start, length);
                }

                this.buffer = chars;
                this.offset = start;
            }

        }
    }

    /**
     * Only one line can be pushed back; a second unread before readLine has no extra effect.
     */
    protected void unread() {
        this.pushedBack = true;
    }

    /**
     * Uses response number -1 and the error marker text, with every other part null.
     */
    protected com.gmail.aosoan.download.sure.SureItem errorResult() {
        return new com.gmail.aosoan.download.sure.SureItem(-1, errorMarker, null, null, null, null, null);
    }
}
