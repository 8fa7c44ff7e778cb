/*
 * Parses one entry line in a layout where a header section follows the name. The layout is number,
 * entity-decoded field, trimmed name, header (read by HeaderParser), then rendered body, so it
 * replaces the base parseLine but reuses the base class's number, entity and markup scanners. For
 * entry 1, any text after the body, trimmed of spaces, becomes the list heading. A line that runs
 * out before a "<>" separator throws ArrayIndexOutOfBoundsException, which readResponses turns
 * into an error item.
 */
package app.cache;

import app.util.StringSlicer;
import com.gmail.aosoan.download.sure.SureExtra;
import com.gmail.aosoan.download.sure.SureItem;

import java.io.InputStream;

public class SubjectLineParser extends SureParserBase
{
    /**
     * One HeaderParser is reused for every line; its name, idChars and source fields are read
     * right after parseHeader, before the next line overwrites them.
     */
    private final HeaderParser attrs = new HeaderParser();

    SubjectLineParser(final InputStream in, final String enc)
    {
        super(in, enc);
    }

    @Override
    protected SureItem parseLine(final char[] buf, final int offset)
    {
        final NumberParser numParser = this.resNoParser;
        final EntityDecoder entDecoder = this.fieldScanner;
        final HeaderParser hp = this.attrs;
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
        // Walks back over trailing spaces. For "ab  <>", i ends at '>' (5), pos1 starts at 3 and
        // stops at 'b' (1), and after the increment it is 2, so the name is "ab".
        for (pos1--; ; pos1--) {
            if (pos1 < pos0 || buf[pos1] != ' ') {
                break;
            }
        }
        pos1++;

        final String name = (pos0 < pos1 ? new String(buf, pos0, pos1 - pos0) : "");

        // i + 1 steps past the '>' of the separator.
        i = hp.parseHeader(buf, i + 1);

        i = htmlConverter.render(buf, i);
        final SureExtra extra = htmlConverter.result;

        // Only entry 1 sets the heading, and only when characters remain after the body; both ends
        // are trimmed of spaces before slicing.
        if (no == 1 && i < buf.length) {
            final int len = buf.length;

            for (; i < len; i++) {
                if (buf[i] != ' ') {
                    break;
                }
            }

            for (pos1 = len - 1; ; pos1--) {
                if (pos1 < i || buf[pos1] != ' ') {
                    break;
                }
            }
            pos1++;

            heading = new StringSlicer().slice(buf, i, pos1);
        }

        return new SureItem(no, resName, name, attrs.name, attrs.idChars, attrs.source, extra);
    }
}
