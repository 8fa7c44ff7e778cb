/*
 * Base for menu parsers: it wraps the given stream in a reader decoded with the named charset,
 * subclasses consume that reader in parseMenu, and close releases it.
 */
package app.cache;

import com.gmail.aosoan.ciisaa.boardlists.BoardList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public abstract class BoardParser
{
    protected final InputStreamReader reader;

    BoardParser(final InputStream in, final String encoding)
    throws UnsupportedEncodingException
    {
        // An unknown charset name makes construction fail with UnsupportedEncodingException before
        // anything is read.
        reader = new InputStreamReader(in, encoding);
    }

    void close() throws IOException
    {
        reader.close();
    }

    abstract BoardList parseMenu() throws IOException;
}
