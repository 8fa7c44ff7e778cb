/*
 * Input stream that copies the source's bytes but escapes any '&' that does not begin a
 * well-formed reference: "&name;", "&#digits;" and "&#xhex;" pass through unchanged, and every
 * other '&' becomes "&amp;". fill reads a chunk into rawBuffer and writes the escaped result into
 * decodedBuffer. The read methods drain decodedBuffer from pos and call fill again once it is used
 * up. An '&' whose reference is cut off by the end of a chunk is kept in pending and put at the
 * front of the next chunk.
 */
package text.unescape;

import app.util.ByteArrayBuilder;

import java.io.IOException;
import java.io.InputStream;

/**
 * 输入流包装：合法的字符实体原样保留，其余的'&'转义为"&amp;"。
 */
public class EntityDecodingStream extends InputStream {
	private static final byte[] AMP_ENTITY = {'&', 'a', 'm', 'p', ';'};

	/**
	 * 默认缓冲区大小。
	 */
	private static final int INITIAL_CAPACITY = 8192;

	/**
	 * 输入流
	 */
	private InputStream source;

	/**
	 * 缓冲区大小
	 */
	private final int limit;

	/**
	 * 原始数据（未处理）
	 */
	private ByteArrayBuilder rawBuffer;
	/**
	 * 解码数据（已处理）
	 */
	private ByteArrayBuilder decodedBuffer;
	/**
	 * 重置缓冲区时使用的大小
	 */
	private final int compactLimit;
	/**
	 * 读取索引。记录解码数据缓冲区的已读索引，只能小于或等于其已写索引
	 */
	private int pos;
	/**
	 * 未处理完成的字节序列
	 */
	private byte[] pending;
	/**
	 * 按字节跳过单元
	 */
	private byte[] skipBuffer;

	/**
	 *
	 * @param source 原始输入流
	 */
	public EntityDecodingStream(InputStream source) {
		this(source, INITIAL_CAPACITY);
	}//-------------------------------------------------------------

	/**
	 * 构建解码输入流
	 *
	 * @param source 原始输入流
	 * @param limit 缓冲区大小
	 */
	public EntityDecodingStream(InputStream source, int limit) {
		if (limit <= 0) {
			throw new IllegalArgumentException("Buffer size <= 0");
		}
		this.source = source;
		this.limit = limit;
		this.rawBuffer = new ByteArrayBuilder(limit);
		this.decodedBuffer = new ByteArrayBuilder(limit);
		// Half the buffer size, e.g. 4096 for the default 8192; it is passed to every reset of
		// both buffers.
		this.compactLimit = (limit + limit) >> 2;
	}//-------------------------------------------------------------

	@Override
	public int read() throws IOException {
		ensureOpen();

		byte[] array = decodedBuffer.getBuffer();
		int count = decodedBuffer.getSize();

		// Refills until bytes are available. An empty fill with a pending tail loops again,
		// because that tail has produced no output yet; an empty fill with nothing pending is end
		// of stream.
		while (count <= pos) {
			fill();

			array = decodedBuffer.getBuffer();
			count = decodedBuffer.getSize();

			if (count == 0) {
				if (pending == null) {
					return -1;
				}
			} else {
				break;
			}
		}
		// Masking gives the 0 to 255 range that InputStream requires, so the byte 0xFF is not
		// mistaken for -1.
		return array[pos++] & 0xff;
	}
	//-------------------------------------------------------------

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	//-------------------------------------------------------------

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		ensureOpen();
		if (off < 0 || len < 0 || off + len > b.length) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) return 0;

		byte[] array = decodedBuffer.getBuffer();
		int count = decodedBuffer.getSize();

		int end = off + len;
		int n = 0;
		int dist;
		int start;

		while (off < end) {
			if (count <= pos) {
				fill();
				array = decodedBuffer.getBuffer();
				count = decodedBuffer.getSize();
				// Same rule as read(): refill while a tail is pending; otherwise return -1 only if
				// this call copied nothing.
				if (count == 0) {
					if (pending != null) {
						continue;
					} else if (n == 0) {
						return -1;
					} else {
						return n;
					}
				}
			} // end if - count <= pos
			start = pos;
			dist = count - start;
			// Copies the smaller of what the caller still wants and what is buffered; e.g. 10
			// wanted with 4 buffered copies 4 and loops to refill.
			if (end - off <= dist) {
				dist = end - off;
			}
			System.arraycopy(array, start, b, off, dist);
			pos += dist;
			off += dist;
			n += dist;
		} // end while
		return n;
	} // end of read(byte[], int, int) ---------------------------

	/**
	 * 确保流可操作
	 */
	private void ensureOpen() throws IOException {
		if (source == null) {
			throw new IOException("Stream closed");
		}
	} // end ensureOpen method

	/**
	 * 读取原始字节数据并重新填充解码字节缓冲区。
	 */
	private void fill() throws IOException {
		// fill runs only after every decoded byte has been read, so dropping them and restarting
		// pos at 0 loses nothing.
		decodedBuffer.reset(compactLimit);
		pos = 0;

		rawBuffer.reset(compactLimit);
		// 如果有需要处理完成的字节序列，则将其移动到原始缓冲区的开头。
		if (pending != null) {
			rawBuffer.append(pending, 0, pending.length);
			pending = null;
		}
		int n = rawBuffer.readFrom(source, limit);
		// A negative readFrom result is taken as end of input. Any bytes left form an unfinished
		// pending tail, and its leading '&' is escaped because no ';' can follow now, e.g. "&amp"
		// ends as "&amp;amp".
		if (n < 0) {
			n = rawBuffer.getSize();
			if (n > 0) {
				byte[] array = rawBuffer.getBuffer();
				if (array[0] == '&') {
					decodedBuffer.append(AMP_ENTITY, 0, AMP_ENTITY.length);
					decodedBuffer.append(array, 1, n - 1);
				} else {
					decodedBuffer.append(array, 0, n);
				}
			}
			return;
		}

		byte[] array = rawBuffer.getBuffer();
		int count = rawBuffer.getSize();
		int copyStart = 0;
		int i = 0;
		for (; i < count; ++i) {
			if (array[i] == '&') {
				// 处理追加中间部分字节
				decodedBuffer.append(array, copyStart, i - copyStart);

				// Trace for "a&lt;b": at i = 1 parseEntity returns 4, copyStart stays 1 so "&lt;"
				// is copied along with the bytes after it, and i jumps to 4 before the loop
				// increment.
				if ((n = parseEntity(array, i, count)) > 0) {
					// 是一个合法实体，原样保留
					copyStart = i;
					i = i + n - 1; // for i is incremented
				} else if (n < 0) {
					// 需要继续填充，保存本次读取，等待下次继续处理。
					n = count - i;
					// The tail from this '&' to the chunk end is saved, and i is set to count, so
					// the final append below adds nothing more.
					System.arraycopy(array, i, pending = new byte[n],
							0, n);
					copyStart = i = i + n;
					break;
				} else { // 不是合法实体，转义'&'
					// e.g. "&x y" has a space where ';' or a name character must be, so the output
					// gets "&amp;" and scanning resumes just after the '&'.
					decodedBuffer.append(AMP_ENTITY, 0, AMP_ENTITY.length);
					copyStart = i + 1;
					i = copyStart - 1; // for i is incremented
				}
			}
		}
		if (copyStart < i) {
			decodedBuffer.append(array, copyStart, i - copyStart);
		}
	} // end fill method -----------------------------------------

	/**
	 * 解析并判断合法实体字符
	 *
	 * @param b 字节数据
	 * @param pos '&'的索引
	 * @param count 字节长度
	 * @return 实体长度（含'&'和';'），0时不是合法实体，负数时需要更多字节
	 */
	private int parseEntity(byte[] b, int pos, int count) {
		final int ampIndex = pos;
		// 下一字符判断
		if (++pos >= count) {
			// Reaching count returns -1 because the bytes so far could still form a reference once
			// more input arrives.
			return -1;
		}

		byte ch = b[pos];
		int i, start;
		if (ch == '#') {
			// 数字字符引用
			if (++pos >= count) {
				return -1;
			}
			byte xCh = b[pos];
			// Hex example: "&#x41;" has digits at 3 and 4 and stops at ';' at index 5, so pos
			// becomes 5 and 6 is returned; a seventh digit returns 0.
			if (xCh == 'x' || xCh == 'X') {
				if (++pos >= count) {
					return -1;
				}
				// 检索结束索引字符
				for (start = i = pos; i < count; ++i) {
					// is Number or [A-F] or [a-f]
					ch = b[i];
					if ((('0' <= ch && ch <= '9')
							|| ('A' <= ch && ch <= 'F')
							|| ('a' <= ch && ch <= 'f'))) {
						// 最多6位十六进制数字
						if (i - start >= 6) {
							return 0;
						}
					} else break;
				}
				if (i >= count) {
					return -1;
				}
				if (i == start) { // 至少一位数字
					return 0;
				}
			} else {
				// 检索结束索引字符
				for (start = i = pos; i < count; i++) {
					// is Number
					ch = b[i];
					if (('0' <= ch && ch <= '9')) {
						// 最多7位十进制数字
						if (i - start >= 7) {
							return 0;
						}
					} else break;
				}
				if (i >= count) {
					return -1;
				}
				if (i == start) { // 至少一位数字
					return 0;
				}
			}
			pos = i;
		} else {
			// 检索结束索引字符
			if (('a' <= ch && ch <= 'z')
					|| ('A' <= ch && ch <= 'Z')) { // [A-Za-z]
				// 继续
			} else if (ch == '_') { // '_'
				// 继续
			} else {
				// 类型错误
				return 0;
			}
			// A name is a letter or '_' followed by up to 255 letters, digits, '-' or '.', so it
			// has at most 256 characters before ';'.
			++pos;

			for (start = pos; pos < count; ++pos) {
				// is [0-9] or [A-Za-z] or '-' or '.'
				ch = b[pos];
				if (('0' <= ch && ch <= '9')
						|| ('a' <= ch && ch <= 'z')
						|| ('A' <= ch && ch <= 'Z')
						|| (ch == '-' || ch == '.')) {
					// 名称最长256个字符
					if (pos - start >= 255) {
						return 0;
					}
				} else break;
			}
			if (pos >= count) {
				return -1;
			}
		}
		// 此时ch为pos字节索引字符
		if (ch == ';') {
			// Length from '&' through ';', e.g. "&lt;" gives 4.
			return pos + 1 - ampIndex;
		} else {
			return 0;
		}
	} // end parseEntity method -----------------------------------

	@Override
	public int available() throws IOException {
		ensureOpen();
		return decodedBuffer.getSize() - pos;
	}
	//-------------------------------------------------------------

	@Override
	public void close() throws IOException {
		InputStream in = source;
		if (in == null) {
			return;
		}
		// Later calls fail in ensureOpen because source becomes null; a second close returns at
		// once.
		in.close();
		source = null;

		// 释放资源
		rawBuffer = null;
		decodedBuffer = null;
		pending = null;
		skipBuffer = null;
	}
	//-------------------------------------------------------------

	@Override
	public boolean markSupported() {
		return false;
	}
	//-------------------------------------------------------------

	@Override
	public void mark(int limit) {
	}
	//-------------------------------------------------------------

	@Override
	public void reset() throws IOException {
		throw new IOException("Mark not supported");
	}
	//-------------------------------------------------------------

	@Override
	public long skip(long n) throws IOException {
		// Skipping goes through read, so it counts output bytes: an escaped '&' counts as five.
		if (n <= 0) {
			return 0;
		}
		if (skipBuffer == null) {
			skipBuffer = new byte[8192];
		}
		long sum = 0;
		// e.g. n = 10000 reads one 8192-byte chunk and then 1808 bytes; reaching end of input
		// stops early and returns the count skipped so far.
		long chunks = n / skipBuffer.length;
		long remainder = n % skipBuffer.length;

		for (int i = 0; i < chunks; ++i) {
			int readCount = read(skipBuffer, 0, skipBuffer.length);
			if (readCount < 0) {
				return sum;
			} else {
				sum += readCount;
			}
		}
		int readCount = read(skipBuffer, 0, (int) remainder);
		if (readCount < 0) {
			return sum;
		} else {
			sum += readCount;
		}
		return sum;
	} // end of skip(long) method --------------------------------
}
