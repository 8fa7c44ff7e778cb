/*
 * Writes a PrefsStore as "key=value\n" lines. write makes the store call writeEntry for each
 * entry, collects the text in a CharBuilder and then writes it all at once. writeToStream flushes,
 * syncs file streams to disk and closes. Entries with a null key or value are skipped.
 */
package prefs;

import app.util.CharBuilder;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class IniWriter
{
	/**
	 * Collects every line until write hands the text to the writer.
	 */
	private final CharBuilder buffer = new CharBuilder(4096);
	private final OutputStreamWriter writer;
	
	public IniWriter(OutputStream stream, String encoding) throws UnsupportedEncodingException
	{
		writer = new OutputStreamWriter(stream, encoding);
	}
	
	public static void writeToStream(OutputStream stream, PrefsStore entry, String encoding)
	throws IOException
	{
		IniWriter iniWriter = null;
		try
		{
			iniWriter = new IniWriter(stream, encoding);
			iniWriter.write(entry);
			iniWriter.flush();
			
			// Syncing comes after the flush, so the encoded text is in the file before it is
			// forced to storage.
			if (stream instanceof FileOutputStream)
			{
				FileDescriptor fd = ((FileOutputStream) stream).getFD();
				fd.sync();
			}
		} finally
		{
			// Closing the OutputStreamWriter also closes the stream; the later close in
			// writeToFile then has no effect.
			if (iniWriter != null)
				iniWriter.close();
		}
	}
	public static void writeToFile(String pathName, PrefsStore entry) throws IOException
	{
		try
		{
			writeToFile(pathName, entry, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			// Should never happen.
			throw new RuntimeException(e);
		}
	}
	public static void writeToFile(String pathName, PrefsStore entry, String encoding)
	throws IOException
	{
		OutputStream stream = null;
		try
		{
			// Opening a FileOutputStream truncates any existing file.
			stream = new FileOutputStream(pathName);
			writeToStream(stream, entry, encoding);
		} finally
		{
			if (stream != null)
				stream.close();
		}
	}
	
	public void close()
	throws IOException
	{
		writer.close();
	}
	public void flush() throws IOException
	{
		writer.flush();
	}
	
	public void write(PrefsStore entry)
	throws IOException
	{
		entry.save(this);
		
		writer.write(buffer.getBuffer(), 0, buffer.length());
	}
	void writeEntry(PrefsStore.Entry entry)
	{
		if (entry.key == null || entry.value == null)
			return;
		
		buffer.append(entry.key);
		buffer.append('=');
		buffer.append(entry.value);
		buffer.append('\n');
	}
}
