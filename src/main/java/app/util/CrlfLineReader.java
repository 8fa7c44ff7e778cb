/*
 * Reads lines ended by LF alone, reusing CharLineReader's buffer and refill logic, so a lone CR
 * stays inside the line.
 */
package app.util;

import java.io.IOException;
import java.io.Reader;

public class CrlfLineReader extends CharLineReader
{
	public CrlfLineReader(Reader reader, int bufferSize)
	{
		super(reader, bufferSize);
	}

	@Override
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

		// Only LF stops the scan, so for "a\rb\r\n" the text "a\rb\r" is collected before
		// removeTrailing('\r') is applied.
		while((c = chars[pos]) != '\n')
		{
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

		pos++;
		this.pos = pos;
		lineBuilder.removeTrailing('\r');
		return lineBuilder;
	}
}
