package alrilin;

import java.io.Closeable;
import java.io.IOException;

import okio.Buffer;
import okio.Timeout;

/**
 * A provider of incoming data.
 *
 * <p>{@link BufferedSource} extends this interface.
 */
public interface Source extends Closeable {
    Timeout timeout();
    @Override
    void close() throws IOException;
    /**
     * Reads up to byteCount bytes into the given buffer and returns the count read.
     */
    long readTo(Buffer sink, long byteCount);
}
