/*
 * Splits a character stream into lines held in one reusable CharBuilder, with CR, LF and CRLF each
 * ending one line and never copied into it. Fields are protected so a subclass can run its own
 * scan over the same buffer; fill() reloads it from index 0 and leaves limit at 0 at end of
 * stream, which makes later readLine calls return null.
 */
package app.util;

import java.io.IOException;
import java.io.Reader;

public class CharLineReader
{
	private final Reader reader;
	protected final CharBuilder lineBuilder = new CharBuilder(512);
	protected char[] chars;
	protected int limit = -1;
	protected int pos;

	public CharLineReader(Reader reader)
	{
		this(reader, 4096);
	}

	public CharLineReader(Reader reader, int bufferSize)
	{
		this.reader = reader;
		this.chars = new char[bufferSize];
	}

	public void close()
			throws IOException
	{
		reader.close();

		chars = null;
	}

	// Refills the buffer from the start; returns false at end of stream.
	protected boolean fill()
			throws IOException
	{
		pos = 0;
		limit = 0;

		int n = reader.read(chars, 0, chars.length);

		if(n < 0)
		{
			return false;
		}

		limit = n;
		return true;
	}

	public CharBuilder readLine()
			throws IOException
	{
		CharBuilder lineBuilder = this.lineBuilder;

		lineBuilder.reset(2048);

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

		char[] chars = this.chars;
		int pos = this.pos;
		int start = pos;
		char c;

		while(true)
		{
			c = chars[pos];

			if(c == '\r' || c == '\n')
			{
				break;
			}

			pos++;
			this.pos = pos;

			if(pos >= limit)
			{
				lineBuilder.append(chars, start, pos - start);
				start = 0;

				if(!fill())
				{
					return lineBuilder;
				}

				pos = 0;
			}
		}

		int n = pos - start;

		if(n > 0)
		{
			lineBuilder.append(chars, start, n);
		}

		this.pos = ++pos;

		if(c == '\r')
		{
			// A CR ending the buffer may be the first half of CRLF, so the LF is checked after
			// refilling; "a\r" at stream end still returns "a".
			if(pos >= limit)
			{
				if(!fill())
				{
					return lineBuilder;
				}

				pos = this.pos;

				if(chars[pos] == '\n')
				{
					pos++;
					this.pos = pos;
				}
			}
			else if(chars[pos] == '\n')
			{
				pos++;
				this.pos = pos;
			}
		}

		return lineBuilder;
	}
}
