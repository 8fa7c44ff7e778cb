/*
 * Parses one response per line, numbering them from 1. parseResponse splits each line into an
 * entity-decoded leading part, a field ending at a "<>" separator, a header and a rendered body.
 * It uses three reused helper parsers whose output fields are read right after each call. Text
 * after the body of response 1 is kept and becomes the list name at end of input. readResponses
 * can skip to a later start number, and it replaces a line whose parsing runs off its array with
 * an error item.
 */
package app.cache;

import com.gmail.aosoan.util.AoLog;

import java.io.IOException;
import java.io.InputStream;

class ResponseReader extends LineReader {
    /**
     * Set only while parsing response 1; reset at the start of each readResponses call.
     */
    private String trailer;
    private final EntityDecoder nameParser = new EntityDecoder();
    private final HeaderParser numberParser = new HeaderParser();
    private final MarkupRenderer textParser = new MarkupRenderer(true);

    ResponseReader(InputStream stream, String encoding) {
        super(stream, encoding);
    }

    private com.gmail.aosoan.download.sure.SureItem parseResponse(char[] chars, int offset, int resNo) {
        EntityDecoder nameParser = this.nameParser;
        HeaderParser numberParser = this.numberParser;
        MarkupRenderer textParser = this.textParser;
        int fieldStart = nameParser.decodeEntities(chars, offset);
        char[] name = nameParser.output;

        // Relies on the line containing "<>". Otherwise the index runs past the array, and
        // readResponses handles the resulting exception.
        while(chars[fieldStart] == ' ') {
            ++fieldStart;
        }

        // Find the "<>" separator that ends this field.
        int pos = fieldStart;
        int separatorEnd;
        while (true) {
            separatorEnd = pos + 1;
            if (chars[pos] == '<' && chars[separatorEnd] == '>') {
                break;
            }
            pos = separatorEnd;
        }

        // Last character before '<'; trailing spaces are trimmed from there, and an all-space
        // field becomes "".
        int fieldLast = separatorEnd - 1 - 1;

        while(fieldLast >= fieldStart && chars[fieldLast] == ' ') {
            --fieldLast;
        }

        int fieldEnd = fieldLast + 1;
        String field;
        if (fieldStart < fieldEnd) {
            field = new String(chars, fieldStart, fieldEnd - fieldStart);
        } else {
            field = "";
        }

        int headerEnd = numberParser.parseHeader(chars, separatorEnd + 1);
        // One space after the header is skipped before the body is rendered.
        int textEnd = textParser.render(chars, chars[headerEnd] == ' ' ? headerEnd + 1 : headerEnd);
        com.gmail.aosoan.download.sure.SureExtra extra = textParser.result;
        // The first response carries trailing text after its body.
        if (resNo == 1 && textEnd < chars.length) {
            int length = chars.length;
            // The trailing text is trimmed of spaces on both sides before it is kept.
            while (textEnd < length && chars[textEnd] == ' ') {
                ++textEnd;
            }

            int trailerLast;
            for (trailerLast = length - 1; trailerLast >= textEnd && chars[trailerLast] == ' '; --trailerLast) {
            }

            int trailerEnd = trailerLast + 1;
            this.trailer = (new app.util.StringSlicer()).slice(chars, textEnd, trailerEnd);
        }

        return new com.gmail.aosoan.download.sure.SureItem(resNo, name, field, numberParser.name, numberParser.idChars, numberParser.source, extra);
    }

    @Override
    ReadResult readResponses(int startResNo) throws IOException {
        com.gmail.aosoan.download.sure.ResList result = null;
        int status = 1;
        int resNo = 1;
        if (startResNo > 1) {
            // Skip lines up to the requested response and push that one back.
            while(true) {
                this.readLine();
                if (this.buffer == null) {
                    AoLog.d("_lineBuf == null");
                    return new ReadResult(1, null);
                }

                if (resNo >= startResNo) {
                    this.unread();
                    break;
                }

                ++resNo;
            }
        }

        com.gmail.aosoan.download.sure.ResList items = new com.gmail.aosoan.download.sure.ResList();
        this.trailer = null;
        // Stays 0 unless a line fails to parse, which sets 2 for the rest of the call.
        int readStatus = 0;

        while(true) {
            this.readLine();
            char[] line = this.buffer;
            // At end of input the list is returned even when empty, so an input with no remaining
            // lines gives status 0 and an empty list.
            if (line == null) {
                String trailer = this.trailer;
                if (trailer != null) {
                    items.setName(trailer);
                }

                if (readStatus != 2 || items.size() != 0) {
                    result = items;
                    status = readStatus;
                }

                return new ReadResult(status, result);
            }

            com.gmail.aosoan.download.sure.SureItem item;
            try {
                item = this.parseResponse(line, this.offset, resNo);
            } catch (ArrayIndexOutOfBoundsException e) {
                AoLog.d("resNo:" + resNo + "; " + e.toString());
                item = this.errorResult();
                readStatus = 2;
            }

            items.add(item);
            ++resNo;
        }
    }
}
