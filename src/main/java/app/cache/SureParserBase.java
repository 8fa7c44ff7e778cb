/*
 * Reads a line-oriented response in which fields are separated by "<>" and builds a ResList of
 * SureItem. readResponses can first skip ahead to a given entry number, then parses every
 * remaining line, putting an errorResult placeholder in place of any line that fails. The list is
 * named from the heading captured while parsing entry 1. The number, entity and markup scanners
 * are created once and reused for every line, including by subclasses, so each result must be read
 * before the next parse.
 */
package app.cache;

import app.util.CharLineReader;
import app.util.CrlfLineReader;
import app.util.StringSlicer;
import com.gmail.aosoan.download.sure.ResList;
import com.gmail.aosoan.download.sure.SureExtra;
import com.gmail.aosoan.download.sure.SureItem;
import com.gmail.aosoan.util.AoLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Parser for lines whose fields are separated by {@code <>}.
 */
public class SureParserBase extends LineReader
{
    /**
     * Set by parseLine only for entry 1, and reset to null at the start of each readResponses
     * call.
     */
    protected String heading;

    protected final NumberParser resNoParser = new NumberParser();
    protected final EntityDecoder fieldScanner = new EntityDecoder();
    protected final MarkupRenderer valueScanner = new MarkupRenderer(false);

    SureParserBase(final InputStream in, final String encoding)
    {
        super(in, encoding);
    }

    @Override
    protected CharLineReader createReader(final Reader reader, final int size)
    {
        return new CrlfLineReader(reader, size);
    }

    @Override
    ReadResult readResponses(final int from) throws IOException
    {
        int status = 0;

        if (from > 1)
        {
            final NumberParser numParser = resNoParser;

            int no;
            do
            {
                readLine();
                final char[] buf = this.buffer;

                if (buf == null) {
                    AoLog.logError("_lineBuf == null");
                    return new ReadResult(1, null);
                }

                try {
                    numParser.parseNumber(buf, this.offset);
                } catch (final ArrayIndexOutOfBoundsException e) {
                    AoLog.logError(e.toString());
                    return new ReadResult(1, null);
                }

                no = numParser.value;
                if (no < 0) {
                    AoLog.logError("resNo < 0");
                    return new ReadResult(1, null);
                }
            } while (no < from);

            unread();
        }

        final ResList result = new ResList();
        heading = null;

        for (;;)
        {
            readLine();
            final char[] buf = this.buffer;
            if (buf == null) {
                break;
            }

            // An index overrun from a line that ends before its separators sets status 2. Both
            // that and a null from parseLine (a negative number) still add a placeholder, so every
            // input line yields one item.
            SureItem item = null;
            try {
                item = parseLine(buf, offset);
            } catch (final ArrayIndexOutOfBoundsException e) {
                item = null;
                AoLog.logError(e.toString());
                // 2: a line could not be parsed
                status = 2;
            }

            if (item == null) {
                item = errorResult();
            }

            result.add(item);
        }

        if (heading != null) {
            result.setName(heading);
        }

        if (status == 2 && result.size() == 0) {
            return new ReadResult(1, null);
        }

        // Status is 0 when every line parsed and 2 when at least one line overran its buffer.
        return new ReadResult(status, result);
    }

    /**
     * Replaces every CR from the offset onward with a space, so the space-skipping and trimming
     * loops in parseLine treat CRs as blanks.
     */
    @Override
    protected void readLine() throws IOException
    {
        super.readLine();
        final char[] buf = this.buffer;
        if (buf!= null) {
            for (int i = this.offset, n = buf.length; i < n; i++) {
                if (buf[i] == '\r') {
                    buf[i] = ' ';
                }
            }
        }
    }

    /**
     * Field order: number, entity-decoded field, trimmed name, raw idChars, rendered body, then a
     * field that becomes the heading for entry 1, with anything after that field's separator
     * returned as the extra char array. Each "<>" search relies on the separator being present and
     * otherwise runs off the end of buf.
     */
    protected SureItem parseLine(final char[] buf, final int offset)
    {
        final NumberParser numParser = this.resNoParser;
        final EntityDecoder entDecoder = this.fieldScanner;
        final MarkupRenderer htmlConverter = this.valueScanner;

        int i = numParser.parseNumber(buf, offset);

        final int no = numParser.value;
        if (no < 0) {
            return null;
        }

        i = entDecoder.decodeEntities(buf, i);
        final char[] resName = entDecoder.output;

        for (; buf[i] == ' '; i++) {}

        int pos0 = i;
        for (;;) {
            if (buf[i++] == '<' && buf[i] == '>') {
                break;
            }
        }

        // start just before the '<' of the "<>" separator
        int pos1 = i - 1;
        for (pos1--; ; pos1--) {
            if (pos1 < pos0 || buf[pos1] != ' ') {
                break;
            }
        }
        pos1++;

        final String name = (pos0 < pos1 ? new String(buf, pos0, pos1 - pos0) : "");

        pos0 = i + 1;
        for (;;) {
            if (buf[i++] == '<' && buf[i] == '>') {
                break;
            }
        }

        // For "ab<>ID<>", i is 3 at the first '>', pos0 becomes 4, the search stops with i at 7,
        // and the length 7 - 1 - 4 = 2 gives "ID".
        final String idChars = new String(buf, pos0, i - 1 - pos0);

        // i + 1 starts the body just after the '>' of the id separator.
        i = htmlConverter.render(buf, i + 1);
        final SureExtra extra = htmlConverter.result;

        pos0 = i;
        for (;;) {
            if (buf[i++] == '<' && buf[i] == '>') {
                break;
            }
        }

        // pos1 is the index of the '<' that closes the heading field.
        pos1 = i - 1;
        if (no == 1) {
            heading = new StringSlicer().slice(buf, pos0, pos1);
        }

        final char[] dropped;
        // With a 20-character buffer and the last separator's '>' at 15, the 4 characters at 16 to
        // 19 are copied; if '>' is the final character, the result is null.
        if (i + 1 < buf.length) {
            dropped = new char[buf.length - (i + 1)];
            System.arraycopy(buf, i + 1, dropped, 0, dropped.length);
        } else {
            dropped = null;
        }

        return new SureItem(no, resName, name, idChars, dropped, null, extra);
    }
}
