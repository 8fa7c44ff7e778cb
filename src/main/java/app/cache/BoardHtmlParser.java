/*
 * Builds a board list from an HTML menu page. A category starts at a "<br><b>" marker, its name
 * runs up to "</b><br>", and its links are "<a href=...>title</a>" elements up to the next marker
 * or the end of the text. findNext and parseMenu share the position field: findNext stores the end
 * of the marker it found and parseMenu resumes there, so locating the end of one category also
 * lands on the name of the next. Only links whose URL parses and that the BoardSite filter accepts
 * are kept, and categories left without links are dropped.
 */
package app.cache;

import com.gmail.aosoan.util.AoLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

class BoardHtmlParser extends BoardParser {
    /**
     * Reused search subject for findNext, separate from the subject parseMenu uses for links.
     */
    private final regex.Regex.Subject searchState;
    private int position;
    private final regex.Regex startPattern;
    private final regex.Regex endPattern;
    private final regex.Regex linkPattern;
    private final regex.Regex linkEndPattern;
    private final app.source.BoardSite filter;

    BoardHtmlParser(InputStream stream, String encoding, app.source.BoardSite filter) throws UnsupportedEncodingException {
        super(stream, encoding);
        this.filter = filter;
        this.searchState = new regex.Regex.Subject();

        try {
            this.startPattern = regex.Regex.compile("<\\s*br\\s*>\\s*<\\s*b\\s*>", 1);
            this.endPattern = regex.Regex.compile("</\\s*b\\s*>\\s*<\\s*br\\s*>", 1);
            this.linkPattern = regex.Regex.compile("<\\s*a\\s+href\\s*=\\s*", 1);
            this.linkEndPattern = regex.Regex.compile("</\\s*a\\s*>", 1);
        } catch (regex.RegexException e) {
            AoLog.d(e.toString());
            throw new RuntimeException(e);
        }
    }

    // Finds the next category header; returns its start and remembers its end in position.
    private int findNext(char[] text, int start, int end) {
        regex.Regex.Subject subject = this.searchState;
        subject.chars = text;
        subject.offset = start;
        subject.position = end;
        subject.end = subject.position;
        regex.Regex.Span span = this.startPattern.lookupAll(this.searchState);
        // With no further marker, position is set to end so the caller's next check stops the
        // scan.
        if (span == null) {
            this.position = end;
            return -1;
        } else {
            this.position = span.end;
            return span.start;
        }
    }

    @Override
    com.gmail.aosoan.ciisaa.boardlists.BoardList parseMenu() throws IOException {
        // The whole stream is read into memory first; the buffer can be longer than the text, so
        // length, not text.length, bounds every search.
        app.util.CharBuilder content = app.util.FileOps.readAll(this.reader, 4096);
        char[] text = content.getBuffer();
        int length = content.length();
        util.NewlineUtil.normalizeRange(text, length);
        com.gmail.aosoan.ciisaa.boardlists.BoardList result = new com.gmail.aosoan.ciisaa.boardlists.BoardList();
        boolean[] linkChars = table.CharTable.delimiters;
        regex.Regex.Subject subject = new regex.Regex.Subject();
        subject.chars = text;
        int pos = 0;

        while(true) {
            // Reached first, and again whenever a marker is not followed by the closing pattern;
            // the search then restarts from the end of that marker.
            this.findNext(text, pos, length);

            while(true) {
                pos = this.position;
                if (pos >= length) {
                    return result;
                }

                // The name must run up to the first '<' after the marker, and that tag must match
                // the closing pattern, or the marker is abandoned.
                int tagStart = app.util.TextUtil.indexOfChar(text, pos, length, '<');
                if (tagStart < 0) {
                    return result;
                }

                int endLength = this.endPattern.match(text, tagStart, length);
                if (endLength < 0) {
                    break;
                }

                String categoryName = new String(text, pos, tagStart - pos).trim();
                int linkPos = tagStart + endLength;
                // This also moves position to the end of the next marker, where the following
                // inner iteration reads the next category name.
                int categoryEnd = this.findNext(text, linkPos, length);
                if (categoryEnd < 0) {
                    categoryEnd = length;
                }

                com.gmail.aosoan.ciisaa.boardlists.BoardList2 category = new com.gmail.aosoan.ciisaa.boardlists.BoardList2(categoryName);
                // Limits link searches to this category's range.
                subject.position = categoryEnd;
                subject.end = categoryEnd;

                while(true) {
                    subject.offset = linkPos;
                    regex.Regex.Span span = this.linkPattern.lookupAll(subject);
                    if (span == null) {
                        break;
                    }

                    int urlStart = span.end;
                    // An opening quote is skipped; a URL starting at or past the range end ends
                    // the category.
                    if (urlStart >= categoryEnd || text[urlStart] == '"' && ++urlStart >= categoryEnd) {
                        break;
                    }

                    // Extends the URL over each character the table marks; the first unmarked
                    // character ends it.
                    for(linkPos = urlStart; linkPos < categoryEnd && linkChars[text[linkPos]]; ++linkPos) {
                    }

                    if (linkPos >= categoryEnd) {
                        break;
                    }

                    // An empty URL is skipped; linkPos is already past the href, so the next
                    // search moves on.
                    if (linkPos <= urlStart) {
                        continue;
                    }

                    String urlText = new String(text, urlStart, linkPos - urlStart);
                    if (text[linkPos] == '"' && ++linkPos >= categoryEnd) {
                        break;
                    }

                    URL url = null;

                    try {
                        url = new URL(urlText);
                    } catch (MalformedURLException e) {
                    }

                    // Unparseable URLs and those the filter rejects are skipped without logging.
                    if (url == null || !this.filter.matchesUrl(url)) {
                        continue;
                    }

                    int titleStart = app.util.TextUtil.indexOfChar(text, linkPos, categoryEnd, '>');
                    if (titleStart < 0) {
                        break;
                    }

                    ++titleStart;
                    int titleEnd = app.util.TextUtil.indexOfChar(text, linkPos, categoryEnd, '<');
                    if (titleEnd < 0) {
                        break;
                    }

                    int closeLength = this.linkEndPattern.match(text, titleEnd, categoryEnd);
                    if (closeLength < 0) {
                        continue;
                    }

                    linkPos = titleEnd + closeLength;
                    int titleLength = titleEnd - titleStart;
                    if (titleLength <= 0) {
                        continue;
                    }

                    String title = new String(text, titleStart, titleLength).trim();
                    category.addSubject(new com.gmail.aosoan.subjects.SubjectInfo(url, title));
                }

                // Categories with no accepted links are not added.
                if (category.size() > 0) {
                    result.add(category);
                }
            }
        }
    }
}
