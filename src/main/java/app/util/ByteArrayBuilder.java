/*
 * Accumulates bytes in a growable array, with big-endian writers for int and short values and
 * matching readers that decode them from any offset. When an append runs out of room the array
 * grows to twice the size it needs, so a run of small appends copies rarely. size marks how many
 * bytes are valid; getBuffer exposes the whole backing array, which may be longer and is replaced
 * whenever it grows.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;

public class ByteArrayBuilder {
    private int size;
    private byte[] buffer;

    public ByteArrayBuilder() {
        this(32);
    }

    public ByteArrayBuilder(int initialCapacity) {
        this.buffer = new byte[initialCapacity];
    }

    private void ensureCapacity(int minCapacity) {
        // Grows to exactly minCapacity; callers pass double the needed size, so one byte added to
        // a full 32-byte buffer asks for 66.
        if (this.buffer.length < minCapacity) {
            byte[] newBuf = new byte[minCapacity];
            if (this.size > 0) {
                System.arraycopy(this.buffer, 0, newBuf, 0, this.size);
            }

            this.buffer = newBuf;
        }

    }

    public void append(byte value) {
        int newSize = this.size + 1;
        if (newSize > this.buffer.length) {
            this.ensureCapacity(newSize << 1);
        }

        this.buffer[this.size] = value;
        this.size = newSize;
    }

    public void append(byte[] data, int offset, int length) {
        if (data != null && length > 0) {
            int newSize = this.size + length;
            if (newSize > this.buffer.length) {
                this.ensureCapacity(newSize << 1);
            }

            System.arraycopy(data, offset, this.buffer, this.size, length);
            this.size = newSize;
        }

    }

    public void appendInt(int val) {
        int newSize = this.size + 4;
        if (newSize > this.buffer.length) {
            this.ensureCapacity(newSize << 1);
        }

        // Most significant byte first: 0x01020304 is stored as 01 02 03 04, which readInt at the
        // same offset reverses.
        this.buffer[this.size] = (byte)(val >> 24);
        this.buffer[this.size + 1] = (byte)(val >> 16);
        this.buffer[this.size + 2] = (byte)(val >> 8);
        this.buffer[this.size + 3] = (byte)val;
        this.size = newSize;
    }

    public void appendShort(short val) {
        int newSize = this.size + 2;
        if (newSize > this.buffer.length) {
            this.ensureCapacity(newSize << 1);
        }

        this.buffer[this.size + 1] = (byte)val;
        this.buffer[this.size] = (byte)(val >> 8);
        this.size = newSize;
    }

    public byte byteAt(int index) {
        return this.buffer[index];
    }

    public byte[] getBuffer() {
        return this.buffer;
    }

    /**
     * Reads are bounded only by the array length, not by size, so p must point at bytes already
     * written.
     */
    public int readInt(int p) {
        byte[] buffer = this.buffer;
        return (((buffer[p] & 255) << 8 | buffer[p + 1] & 255) << 8 | buffer[p + 2] & 255) << 8 | buffer[p + 3] & 255;
    }

    public short readShort(int p) {
        byte[] buffer = this.buffer;
        return (short)((buffer[p] & 255) << 8 | buffer[p + 1] & 255);
    }

    public int readFrom(InputStream stream, int max) throws IOException {
        if (max <= 0) {
            return 0;
        } else {
            int newSize = this.size + max;
            if (newSize > this.buffer.length) {
                this.ensureCapacity(newSize << 1);
            }

            // A single read call, which may return fewer than max bytes; at end of stream it
            // returns -1 and size stays unchanged.
            int read = stream.read(this.buffer, this.size, max);
            if (read > 0) {
                this.size += read;
            }

            return read;
        }
    }

    public void reset(int maxCapacity) {
        this.size = 0;
        // A negative maxCapacity keeps the current array; otherwise an array longer than
        // maxCapacity is replaced by an empty one of that length.
        if (maxCapacity >= 0 && this.buffer.length > maxCapacity) {
            this.buffer = new byte[maxCapacity];
        }

    }

    public int getSize() {
        return this.size;
    }
}
