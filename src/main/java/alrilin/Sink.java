/*
 * Declares a byte destination that takes bytes from an okio Buffer and closes and flushes without
 * throwing checked IOException.
 */
package alrilin;

import java.io.Closeable;
import java.io.Flushable;

import okio.Buffer;
import okio.Timeout;

public interface Sink extends Closeable, Flushable {
    Timeout timeout();
    /**
     * Redeclared without throws IOException, so callers of close need no checked-exception
     * handling.
     */
    @Override
    void close();
    @Override
    void flush();
    void writeFrom(Buffer source, long byteCount);
}
