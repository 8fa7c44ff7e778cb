/*
 * Builds text in a growable char array: appends return the builder for chaining, grow the array to
 * twice the needed size when it is full, and can pull characters straight from a Reader. length
 * tracks the valid prefix; substring, substringFrom and toString copy out of it, while clear and
 * reset only rewind it.
 */
package app.util;

import java.io.IOException;
import java.io.Reader;

public class CharBuilder {
    private int size;
    private char[] buffer;

    public CharBuilder() {
        this(32);
    }

    public CharBuilder(int initialCapacity) {
        this.buffer = new char[initialCapacity];
    }

    private void ensureCapacity(int minCapacity) {
        if (this.buffer.length < minCapacity) {
            char[] newBuf = new char[minCapacity];
            if (this.size > 0) {
                System.arraycopy(this.buffer, 0, newBuf, 0, this.size);
            }

            this.buffer = newBuf;
        }

    }

    public CharBuilder append(char c) {
        int newSize = this.size + 1;
        if (newSize > this.buffer.length) {
            this.ensureCapacity(newSize << 1);
        }

        this.buffer[this.size] = c;
        this.size = newSize;
        return this;
    }

    public CharBuilder appendChar(char c) {
        return append(c);
    }

    public CharBuilder appendInt(int i) {
        return appendIntRadix(i, 10);
    }

    public CharBuilder appendIntRadix(int i, int radix) {
        // Goes through Integer.toString, so letter digits come out lowercase: 255 in radix 16
        // appends "ff".
        return this.append(Integer.toString(i, radix));
    }

    public CharBuilder appendLong(long i) {
        return appendLongRadix(i, 10);
    }

    public CharBuilder appendLongRadix(long i, int radix) {
        return this.append(Long.toString(i, radix));
    }

    public CharBuilder append(String str) {
        // Null and empty strings leave the builder unchanged instead of appending any text.
        if (str == null) {
            return this;
        } else {
            int length = str.length();
            if (length == 0) {
                return this;
            } else {
                int newSize = this.size + length;
                if (newSize > this.buffer.length) {
                    this.ensureCapacity(newSize << 1);
                }

                str.getChars(0, length, this.buffer, this.size);
                this.size = newSize;
                return this;
            }
        }
    }

    public CharBuilder append(char[] chars, int offset, int length) {
        if (chars != null && length > 0) {
            int newSize = this.size + length;
            if (newSize > this.buffer.length) {
                this.ensureCapacity(newSize << 1);
            }

            System.arraycopy(chars, offset, this.buffer, this.size, length);
            this.size = newSize;
            return this;
        } else {
            return this;
        }
    }

    public CharBuilder appendCodePoint(int codePoint) {
        // Code points from 65536 up to 1114111 become a surrogate pair, so 0x1F600 appends two
        // chars; anything above that range appends '?', and smaller values are appended as a
        // single char.
        if (codePoint >= 65536) {
            if (1114111 < codePoint) {
                return this.append('?');
            } else {
                char[] chars = Character.toChars(codePoint);
                return this.append(chars, 0, chars.length);
            }
        } else {
            return this.append((char)codePoint);
        }
    }

    public char[] getBuffer() {
        return this.buffer;
    }

    public int readFrom(Reader readder, int max) throws IOException {
        if (max <= 0) {
            return 0;
        } else {
            int newSize = this.size + max;
            if (newSize > this.buffer.length) {
                this.ensureCapacity(newSize << 1);
            }

            // Reads once, possibly fewer than max chars; -1 at end of stream leaves length
            // unchanged, so callers loop until a negative result.
            int read = readder.read(this.buffer, this.size, max);
            if (read > 0) {
                this.size += read;
            }

            return read;
        }
    }

    public void removeTrailing(int ch) {
        // Removes at most one trailing ch, and only when it is the last char: "ab\n\n" with '\n'
        // becomes "ab\n".
        if (this.size != 0) {
            int last = this.size - 1;
            if (this.buffer[last] == ch) {
                this.size = last;
            }
        }
    }

    public void clear() {
        // Keeps the existing array for reuse; reset can also shrink it.
        this.size = 0;
    }

    public void reset(int maxCapacity) {
        this.size = 0;
        // A negative maxCapacity keeps the array; a longer array is swapped for a fresh one of
        // maxCapacity chars.
        if (maxCapacity >= 0 && this.buffer.length > maxCapacity) {
            this.buffer = new char[maxCapacity];
        }

    }

    public int length() {
        return this.size;
    }

    public String substringFrom(int start) {
        return this.substring(start, this.size);
    }

    public String substring(int start, int end) {
        // Bounds are checked against length, not the array size, so stale chars beyond it are
        // never returned.
        if (start < 0) {
            throw new StringIndexOutOfBoundsException("start < 0");
        } else if (start > end) {
            throw new StringIndexOutOfBoundsException("start > end");
        } else if (end > this.size) {
            throw new StringIndexOutOfBoundsException("end < size()");
        } else {
            return new String(this.buffer, start, end - start);
        }
    }

    @Override
    public String toString() {
        return new String(this.buffer, 0, this.size);
    }
}
