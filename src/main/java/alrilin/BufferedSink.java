package alrilin;

import java.nio.channels.WritableByteChannel;

import okio.Buffer;
import okio.ByteString;

/**
 * A {@link Sink} that keeps a {@link Buffer} and can also be used
 * as a writable byte channel.
 */
public interface BufferedSink extends Sink, WritableByteChannel {
    /**
     * Returns the buffer that writes collect in before they are flushed.
     */
    Buffer buffer();
    BufferedSink writeByteArray(byte[] source);
    BufferedSink writeRange(byte[] source, int offset, int byteCount);
    BufferedSink writeDecimalLong(long value);
    /**
     * Narrows the inherited flush so that callers need not handle IOException.
     */
    @Override
    void flush();
    BufferedSink writeInt(int value);
    BufferedSink writeByte(int value);
    BufferedSink writeByteString(ByteString byteString);
    BufferedSink writeUtf8(String text);
    BufferedSink writeIntLe(int value);
}
