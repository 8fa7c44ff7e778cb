package app.cache;

import app.helpers.UrlUtil;
import java.util.ArrayList;
import text.UrlChars;
import util.CharTypes;
import app.util.EntityParser;

/**
 * Turns html markup into plain text with link and reference spans.
 * With {@code trimSpaces} set, spaces next to line breaks are dropped.
 */
class MarkupRenderer {
    /**
     * Text and span arrays from the latest render; null until that render finishes.
     */
    com.gmail.aosoan.download.sure.SureExtra result;
    private char[] input;
    private char[] outBuf = new char[512];
    private int outLength;
    private int lastPos; // start of input not yet copied
    private final EntityParser entityScanner = new EntityParser();
    private final EntityRefScanner refScanner = new EntityRefScanner();
    /**
     * LinkSpan entries holding a URL, output start and end, and status 1 for a supported web URL,
     * 0 for another URL, 2 for a reference.
     */
    private final ArrayList runs = new ArrayList();
    /**
     * MarkupSpan entries built from refScanner's first and last values and the output offset where
     * the reference starts.
     */
    private final ArrayList links = new ArrayList();
    private final boolean trimSpaces;

    MarkupRenderer(boolean trimSpaces) {
        this.trimSpaces = trimSpaces;
    }

    private void appendChar(int c) {
        final int need = outLength + 1;
        // Growing to twice the needed size keeps a run of single appends from reallocating each
        // time.
        if (need > outBuf.length) growBuffer(need << 1);
        outBuf[outLength++] = (char) c;
    }

    private void appendChars(char c[]) {
        final int m = c.length, need = outLength + m;
        if (need > outBuf.length) growBuffer(need << 1);
        for (int i = 0; i < m; i++) outBuf[outLength++] = c[i];
    }

    private void appendCodePoint(int c) {
        if (c < 0x10000)
            appendChar(c);
        else if (0x10ffff < c)
            appendChar('?');
        else
            appendChars(Character.toChars(c));
    }

    private void appendRange(int from, int end) {
        int n = end - from;
        if (n <= 0) return;
        int m = outLength, need = m + n;
        if (need > outBuf.length) growBuffer(need << 1);
        System.arraycopy(input, from, outBuf, m, n);
        outLength = need;
    }

    private void growBuffer(int sz) {
        char tmp[] = new char[sz];
        if (outLength > 0) System.arraycopy(outBuf, 0, tmp, 0, outLength);
        outBuf = tmp;
    }

    /**
     * At a '＞' followed by a second '＞' and text the reference scanner accepts, copies both marks
     * and the reference as a status-2 span and returns the index past it; otherwise returns p0
     * unchanged so the caller steps over the mark.
     */
    private int handleCloseMark(int p0) {
        // find and add reference at the position of the separator
        int p = p0 + 1;
        if (input[p] != '＞') return p0;
        p++;
        int to = refScanner.scan(input, p, input.length);
        if (to == p) return p0;
        appendRange(lastPos, p0); // copy what have got so far
        int refEnd0 = outLength;
        appendRange(p0, to); // output full reference
        int refEnd = outLength;
        var id = new com.gmail.aosoan.download.sure.MarkupSpan(refScanner.first, refScanner.last, refEnd0);
        links.add(id);
        com.gmail.aosoan.download.sure.LinkSpan ref = new com.gmail.aosoan.download.sure.LinkSpan("", refEnd0, refEnd, 2);
        runs.add(ref);
        lastPos = to;
        return to;
    }

    private int handleUrl(int p0, int start0) {
        // find and add referral at the position of ':'
        int p = p0 + 1;
        if (input[p] != '/' || input[p + 1] != '/') return p0;
        p += 2; // skip start
        // These bounds keep the backward checks at or after start0: three letters for "ttp", four
        // when an 's' precedes the ':'.
        if (p0 - 3 < start0) return p0; // at least "ttp:"
        int t = p0 - 1;
        char c = input[t];
        if (c == 's') {
            if (p0 - 4 < start0) return p0;
            c = input[--t];
        }
        if (c != 'p') return p0;
        if (input[--t] != 't') return p0;
        if (input[--t] != 't') return p0;
        if (t - 1 >= start0 && input[t - 1] == 'h') --t;
        // find trailing limit
        boolean[] accept = UrlChars.accepted;
        while (true) {
            char cp = input[p];
            if (!(cp < '\u0080' && accept[cp])) break;
            p++;
        }
        if (lastPos < t) appendRange(lastPos, t); // copy what have got so far
        int refEnd0 = outLength;
        appendRange(t, p);
        int refEnd = outLength;
        String ref = new String(input, t, p - t);
        if (ref.charAt(0) != 'h') { // starting from 'ttp:'
            ref = "h" + ref; // insert missing character
        }
        // The output text keeps the source spelling even when ref gained an 'h'; only the stored
        // URL and its status use the completed form.
        int stat = UrlUtil.isSupportedWebUrl(ref) ? 1 : 0;
        com.gmail.aosoan.download.sure.LinkSpan x = new com.gmail.aosoan.download.sure.LinkSpan(ref, refEnd0, refEnd, stat);
        runs.add(x);
        lastPos = p;
        return p;
    }

    private static int skipToTagEnd(char[] chars, int p0) {
        int p = p0;
        char c;
        do {
            c = chars[p++];
        } while (c != '>');
        return p;
    }

    /**
     * Renders from start up to the terminating "<>" and returns the index just past it, leaving
     * the text and spans in result. No loop checks the array end, so the block must contain "<>".
     */
    int render(char[] buffer, int start) {
        result = null;
        outLength = 0;
        input = buffer;
        lastPos = start;
        runs.clear();
        links.clear();
        int i = start, j;
        final int n = buffer.length;
        out:
        while (true) {
            char c = buffer[i];
            int t;
            switch (c) {
                case '＞':
                    t = handleCloseMark(i);
                    // The reference has already been copied and lastPos moved, so breaking only
                    // re-syncs lastPos with i.
                    if (t != i) {
                        i = t;
                        break;
                    }
                    i++;
                    continue out;
                case ':':
                    // When no URL starts here, step over the ':' and leave it in the pending raw
                    // text.
                    t = handleUrl(i, start);
                    i = (t == i) ? i + 1 : t;
                    continue out;
                case '&': {
                    if (lastPos < i) { // copy what have got so far
                        appendRange(lastPos, i);
                        lastPos = i;
                    }
                    i = entityScanner.parseEntity(buffer, i, n);
                    int a = entityScanner.codePoint;
                    // An unknown entity leaves lastPos at the '&', so its raw text is copied later
                    // unchanged.
                    if (a < 0) continue out;
                    appendCodePoint(a);
                    lastPos = i;
                    // a decoded '>' or '＞' may start a reference
                    int refStart = outLength - 1;
                    char mark = outBuf[refStart];
                    if (mark != '>' && mark != '＞') continue out;
                    char next = buffer[i];
                    // A second entity must decode to the same mark, as in "&gt;&gt;"; a single '>'
                    // counts only when the next raw character passes CharTypes.isRefChar.
                    if (next == '&') {
                        i = entityScanner.parseEntity(buffer, i, n);
                        a = entityScanner.codePoint;
                        if (a < 0) continue out;
                        appendCodePoint(a);
                        lastPos = i;
                        if (outBuf[outLength - 1] != mark) continue out;
                    } else if (mark != '>' || !CharTypes.isRefChar(next)) {
                        continue out;
                    }
                    t = refScanner.scan(buffer, i, n);
                    if (t == i) continue out;
                    i = t;
                    appendRange(lastPos, i);
                    int refEnd = outLength;
                    com.gmail.aosoan.download.sure.MarkupSpan id = new com.gmail.aosoan.download.sure.MarkupSpan(refScanner.first, refScanner.last, refStart);
                    links.add(id);
                    com.gmail.aosoan.download.sure.LinkSpan x = new com.gmail.aosoan.download.sure.LinkSpan("", refStart, refEnd, 2);
                    runs.add(x);
                    break;
                }
                case '<':
                    j = i + 1;
                    c = buffer[j];
                    // Only the exact four characters "<br>", in any letter case, become a newline.
                    if ((c == 'b' || c == 'B') && ((t = buffer[j + 1]) == 'r' || t == 'R') && buffer[j + 2] == '>') {
                        if (lastPos < i) { // copy what have got so far
                            // With trimSpaces one space before and one after the break are
                            // dropped, so "a <br> b" gives "a\nb".
                            if (buffer[i - 1] == ' ' && trimSpaces)
                                i--; // remove trailing blank
                            if (lastPos < i) appendRange(lastPos, i);
                        }
                        appendChar('\n');
                        i = j + 3;
                        lastPos = i;
                        if (buffer[i] == ' ' && trimSpaces) lastPos = i + 1;
                        continue out;
                    }
                    // Pending text is flushed before any other tag, so the tag itself is never
                    // copied.
                    if (lastPos < i) appendRange(lastPos, i);
                    if (((c == 'a' || c == 'A') && buffer[j + 1] == ' ')) {
                        // Matches '<a href="' letter by letter in any case; any mismatch falls
                        // through to skipping the tag.
                        OPEN_A:
                        {
                            char ch = buffer[j + 2];
                            if (!(ch == 'h' || ch == 'H')) break OPEN_A;
                            ch = buffer[j + 3];
                            if (!(ch == 'r' || ch == 'R')) break OPEN_A;
                            ch = buffer[j + 4];
                            if (!(ch == 'e' || ch == 'E')) break OPEN_A;
                            ch = buffer[j + 5];
                            if (!(ch == 'f' || ch == 'F')) break OPEN_A;
                            if (buffer[j + 6] != '=') break OPEN_A;
                            if (buffer[j + 7] != '"') break OPEN_A;
                            int url = j + 8;
                            int k = url;
                            DELIM:
                            // find delimiting '"'
                            while (true) {
                                // k ends one past the closing quote, so the href is input[url,
                                // k-1).
                                char cp = buffer[k++];
                                if (cp == '"') break DELIM;
                            }
                            // find end '>'
                            i = k;
                            FIND_END:
                            while (true) {
                                char cp = buffer[i++];
                                if (cp == '>') break FIND_END;
                            }
                            int refStart = outLength;
                            lastPos = i;
                            // parse content until '</a>'
                            while (true) {
                                ch = buffer[i];
                                if (ch == '<') { // assume '/'
                                    if (lastPos < i) { // copy what have got so far
                                        appendRange(lastPos, i);
                                        int refEnd0 = outLength, stat;
                                        String ref;
                                        // the anchor text may be a reference
                                        if (refScanner.scanText(outBuf, refStart, refEnd0) != refStart) {
                                            com.gmail.aosoan.download.sure.MarkupSpan id = new com.gmail.aosoan.download.sure.MarkupSpan(refScanner.first, refScanner.last, refStart);
                                            links.add(id);
                                            ref = "";
                                            stat = 2;
                                        } else {
                                            ref = new String(input, url, k - 1 - url);
                                            stat = UrlUtil.isSupportedWebUrl(ref) ? 1 : 0;
                                        }
                                        com.gmail.aosoan.download.sure.LinkSpan x = new com.gmail.aosoan.download.sure.LinkSpan(ref, refStart, refEnd0, stat);
                                        runs.add(x);
                                    }
                                    lastPos = i;
                                    continue out;
                                } else if (ch == '&') {
                                    if (lastPos < i) {
                                        appendRange(lastPos, i);
                                        lastPos = i;
                                    }
                                    i = entityScanner.parseEntity(buffer, i, n);
                                    int a = entityScanner.codePoint;
                                    if (a >= 0) {
                                        appendCodePoint(a);
                                        lastPos = i;
                                    }
                                } else
                                    i++;
                            }
                        }
                    }
                    // A bare "<>" ends the block; i is left past its '>' for the caller.
                    if (c == '>') { // end of parse
                        i = j + 1;
                        break out;
                    }
                    // Any other tag is dropped by jumping past its '>'.
                    i = skipToTagEnd(buffer, j);
                    break;
                default:
                    i++;
                    continue out;
            }
            // Cases that break out of the switch have consumed input up to i, so nothing before i
            // stays pending.
            lastPos = i;
        }
        // flush
        j = outLength;
        // At most one trailing space, when trimSpaces is set, and then one trailing newline are
        // removed, so "a<br>" renders as "a".
        if (j >= 2 && outBuf[j - 1] == ' ' && trimSpaces) { // remove trailing space
            j = j - 1;
            outLength = j;
        }
        if (j >= 1 && outBuf[j - 1] == '\n') { // remove trailing \n
            j = j - 1;
            outLength = j;
        }
        char txt[] = new char[j];
        System.arraycopy(outBuf, 0, txt, 0, j);
        j = runs.size();
        com.gmail.aosoan.download.sure.LinkSpan xs[];
        // Empty lists give null arrays rather than empty ones.
        if (j > 0) {
            xs = new com.gmail.aosoan.download.sure.LinkSpan[j];
            runs.toArray(xs);
        } else
            xs = null;
        j = links.size();
        com.gmail.aosoan.download.sure.MarkupSpan cs[];
        if (j > 0) {
            cs = new com.gmail.aosoan.download.sure.MarkupSpan[j];
            for (int k = 0; k < j; k++) cs[k] = (com.gmail.aosoan.download.sure.MarkupSpan) links.get(k);
        } else
            cs = null;
        result = new com.gmail.aosoan.download.sure.SureExtra(txt, xs, cs);
        return i;
    }

}
