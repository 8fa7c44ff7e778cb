/*
 * Splits a byte stream into lines through one fixed array that fill() reloads from index 0
 * whenever pos reaches limit. CR, LF and CRLF each end one line, even when a CRLF pair is split
 * across two refills. readLine hands back this reader's single builder, reset on every call, and
 * returns null once fill() has left limit at 0.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;

public class ByteLineReader
{
	private int pos;
	private final ByteArrayBuilder buffer = new ByteArrayBuilder(512);
	private byte[] bytes;
	private int limit = -1;
	private final InputStream input;
	/**
	 * When false, the terminator bytes are appended back, so "ab\r\ncd" reads as "ab\r\n" then
	 * "cd"; when true they are dropped.
	 */
	private final boolean stripEol;

	public ByteLineReader(InputStream input, int bufferSize)
	{
		this(input, true, bufferSize);
	}

	public ByteLineReader(InputStream input, boolean stripEol, int bufferSize)
	{
		this.input = input;
		this.stripEol = stripEol;
		bytes = new byte[bufferSize];
	}

	// Refills the buffer from the start; returns false at end of stream.
	private boolean fill()
			throws IOException
	{
		pos = 0;
		limit = 0;

		int n = input.read(bytes, 0, bytes.length);

		if(n < 0)
		{
			return false;
		}

		limit = n;
		return true;
	}

	public void close()
			throws IOException
	{
		input.close();

		bytes = null;
	}

	public boolean atEnd()
			throws IOException
	{
		if(limit == 0)
		{
			// At end.
			return true;
		}

		if(pos < limit)
		{
			return false;
		}

		return !fill();
	}

	public ByteArrayBuilder readLine()
			throws IOException
	{
		ByteArrayBuilder buffer = this.buffer;

		buffer.reset(2048);

		if(limit == 0)
		{
			// At end.
			return null;
		}

		if(pos >= limit && !fill())
		{
			// At end.
			return null;
		}

		byte[] bytes = this.bytes;
		int pos = this.pos;
		int start = pos;
		byte b;

		while((b = bytes[pos]) != '\r' && b != '\n')
		{
			pos++;
			this.pos = pos;

			// Mid-line at the buffer's end: keep the bytes so far and scan on from index 0; at end
			// of stream the unterminated tail is the last line.
			if(pos >= limit)
			{
				buffer.append(bytes, start, pos - start);
				start = 0;

				if(!fill())
				{
					return buffer;
				}

				pos = 0;
			}
		}

		int n = pos - start;

		if(n > 0)
		{
			buffer.append(bytes, start, n);
		}

		this.pos = ++pos;

		if(b == '\r')
		{
			boolean stripEol = this.stripEol;

			if(!stripEol)
			{
				buffer.append((byte)'\r');
			}

			// A CR in the last buffered byte may pair with an LF at the start of the next refill.
			if(pos >= limit)
			{
				if(!fill())
				{
					return buffer;
				}

				pos = this.pos;

				if(bytes[pos] != '\n')
				{
					return buffer;
				}

				this.pos = pos + 1;
			}
			else if(bytes[pos] == '\n')
			{
				this.pos = pos + 1;
			}
			else
			{
				return buffer;
			}

			if(stripEol)
			{
				return buffer;
			}
		}
		else if(stripEol)
		{
			return buffer;
		}

		buffer.append((byte)'\n');
		return buffer;
	}
}
