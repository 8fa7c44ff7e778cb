package alrilin;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;

import okio.Buffer;
import okio.ByteString;

/**
 * A {@link Source} that keeps a {@link Buffer} and can also be used
 * as a readable byte channel.
 */
public interface BufferedSource extends Source, ReadableByteChannel {
    /**
     * Returns the buffer that holds bytes read ahead from the source.
     */
    Buffer buffer();
    ByteString readByteString(long byteCount) throws EOFException;
    String readUtf8(long byteCount) throws EOFException;
    String readUtf8Line() throws EOFException;
    /**
     * Throws EOFException if the source ends before byteCount bytes are available.
     */
    void require(long byteCount) throws EOFException;
    boolean exhausted();
    byte readByte() throws EOFException;
    int readInt() throws EOFException;
    short readShort() throws EOFException;
    void skip(long byteCount);
    byte[] readByteArray(long byteCount) throws EOFException;
    long readDecimalLong() throws EOFException;
    InputStream inputStream();
}
