/*
 * Reads "key=value" lines from a text stream into a PrefsStore. open wraps a file, readEntry
 * builds a store that calls readLine until it returns null, and the reader is closed afterwards.
 * readLine skips empty lines, lines starting with '#' and lines with no '=' after the first
 * column. It trims spaces and tabs around both key and value.
 */
package prefs;

import app.util.CharBuilder;
import app.util.CharLineReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class IniReader
{
	private CharLineReader reader;
	
	public IniReader(InputStream stream, String encoding) throws UnsupportedEncodingException
	{
		InputStreamReader streamReader = new InputStreamReader(stream, encoding);
		reader = new CharLineReader(streamReader);
	}
	
	/**
	 * Returns the first index of c in [offset, endIndex), or -1.
	 */
	private static int indexOfChar(char[] buffer, int offset, int endIndex, int c)
	{
		for (int i = offset; i < endIndex; ++i)
			if (buffer[i] == c)
				return i;
		
		return -1;
	}
	
	/**
	 * Uses UTF-8 as the encoding.
	 */
	public static PrefsStore open(String pathName)
	throws IOException
	{
		try
		{
			return open(pathName, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			// Should never happen.
			throw new RuntimeException(e);
		}
	}
	
	public static PrefsStore open(String pathName, String encoding)
	throws IOException
	{
		IniReader iniReader = null;
		InputStream stream = null;
		try
		{
			stream = new FileInputStream(pathName);
			iniReader = new IniReader(stream, encoding);
			return iniReader.readEntry();
		} catch (FileNotFoundException e)
		{
		} finally
		{
			// Closes through the reader when one exists; otherwise, as when the encoding was
			// rejected after the file opened, it closes the stream directly.
			if (iniReader != null)
				iniReader.close();
			else if (stream != null)
				stream.close();
		}
		
		return new PrefsStore();
	}
	
	/**
	 * Returns the index just past the last non-blank character in [offsetStart, offset), or
	 * offsetStart if all are blank. For "key  =" with offset 5, it checks indices 4, 3 and 2 and
	 * returns 3, giving the key "key".
	 */
	private static int skipBlanksBackward(char[] buffer, int offset, int offsetStart)
	{
		while(--offset >= offsetStart)
		{
			char ch = buffer[offset];
			if (ch != ' ' && ch != '\t')
				return offset + 1;
		}
		return offset >= offsetStart ? offset : offsetStart;
	}
	
	/**
	 * The third argument is the exclusive end; the result is the first non-blank index, or that
	 * end.
	 */
	private static int skipBlanksForward(char[] buffer, int offset, int offsetStart)
	{
		for (; offset < offsetStart; ++offset)
		{
			char ch = buffer[offset];
			if (ch != ' ' && ch != '\t')
				return offset;
		}
		
		return offset;
	}
	
	public void close()
	throws IOException
	{
		if (reader != null)
			reader.close();
	}
	
	public PrefsStore readEntry() throws IOException
	{
		PrefsStore entry = new PrefsStore();
		entry.load(this);
		return entry;
	}
	
	/**
	 * The '#' check looks only at column 0, so "  # x" is not a comment. A line starting with '='
	 * is skipped. Only the first '=' splits, so values may contain '='. For "  name = Bob  ", the
	 * key is "name" and the value is "Bob".
	 */
	PrefsStore.Entry readLine()
	throws IOException
	{
		for (;;)
		{
			CharBuilder lineBuilder = reader.readLine();
			if (lineBuilder == null)
				return null;
			
			int count = lineBuilder.length();
			if (count == 0)
				continue;
			
			char[] buffer = lineBuilder.getBuffer();
			if (buffer[0] == '#')
				continue;
			
			int separatorOffset = indexOfChar(buffer, 0, count, '=');
			if (separatorOffset > 0)
			{
				int keyOffsetStart = skipBlanksForward(buffer, 0, separatorOffset);
				int keyOffsetEnd = skipBlanksBackward(buffer, separatorOffset, keyOffsetStart);
				
				int valueOffsetStart = skipBlanksForward(buffer, separatorOffset + 1, count);
				int valueOffsetEnd = skipBlanksBackward(buffer, count, valueOffsetStart);
				
				String key = new String(buffer, keyOffsetStart, keyOffsetEnd - keyOffsetStart);
				String value = new String(buffer, valueOffsetStart, valueOffsetEnd - valueOffsetStart);
				
				return new PrefsStore.Entry(key, value);
			}
		}
	}
}
