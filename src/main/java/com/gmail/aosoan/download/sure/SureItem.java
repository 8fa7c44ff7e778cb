/*
 * Holds one parsed post: its number, body, mail, timestamp, name, ID data and optional link-marked
 * text. It also keeps state the list views set later, such as status, selection, referrers and
 * name grouping. Display texts are built lazily and cached in fields; clearCaches and setThread
 * drop the ones that depend on referrers and grouping. The find methods search the fields in a
 * fixed order: 0 body, 1 timestamp, 2 name, 3 ID label and 4 marked text. They go forward or
 * backward from a given field and offset and return the field and range of the first hit.
 */
package com.gmail.aosoan.download.sure;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;

import util.CharTypes;
import search.SearchMatcher;

import java.util.ArrayList;
import java.util.List;

public class SureItem {
    public final int number;
    public final char[] bodyChars;
    public final String mail;
    public final boolean isSage;
    public final String timestamp;
    public final char[] nameChars;
    public final ResNumber idInfo;
    public final char[] spannedChars;
    public final LinkSpan[] linkSpans;
    public final MarkupSpan[] markupSpans;

    /**
     * Any nonzero value makes both find methods return null, so searches skip the item.
     */
    int status;

    /**
     * -1 means not parsed yet; see getNumericId.
     */
    private long numericId = -1;
    private LongMultiMap tag;
    private CharArrayMap thread;
    private ArrayList links;
    private ResList referringPosts;
    /**
     * -1 means links have not been collected yet, 0 means there are none, and a positive value
     * means links holds them.
     */
    private int linkCount = -1;
    /**
     * resetSelection restores these defaults: start 0, end -1 and length -1.
     */
    int highlightStart = 0;
    int highlightEnd = -1;
    int selectionLength = -1;
    private CharSequence cachedAuthor;
    private CharSequence cachedHeader;
    private CharSequence cachedTitle;
    private CharSequence cachedText;
    private final CharSequence cachedFullText;

    boolean isNgWord;
    boolean isHidden;
    boolean isAbone;
    boolean selected;
    boolean marked;
    private int[] parsedNumbers;

    // The names the rows and lists use: resNo is the number, the header fields are the subtitle
    // (name), date, source (ID) and tag (BE), and the category is the mail.
    public final int resNo;
    final char[] subtitleData;
    final String dateText;
    final char[] sourceChars;
    final ResNumber tagData;
    final String categoryText;
    boolean shared;
    boolean monospace;
    boolean showToggle;
    int highlightViewId;

    public SureItem(int number, char[] bodyChars, String mail, String timestamp,
                    char[] nameChars, ResNumber idData, SureExtra extra) {
        this.number = number;
        this.bodyChars = bodyChars;
        this.mail = mail;
        // Only an exact, case-sensitive "sage" counts; a null mail is not sage.
        this.isSage = (mail != null && mail.equals("sage"));
        this.timestamp = timestamp;
        this.nameChars = nameChars;
        this.idInfo = idData;
        this.resNo = number;
        this.subtitleData = bodyChars;
        this.dateText = timestamp;
        this.sourceChars = nameChars;
        this.tagData = idData;
        this.categoryText = mail;
        // Without extra text, the three marked-text fields and the full text are all null.
        if (extra == null) {
            spannedChars = null;
            linkSpans = null;
            markupSpans = null;
        } else {
            spannedChars = extra.chars;
            linkSpans = extra.spans;
            markupSpans = extra.extraSpans;
        }
        cachedFullText = buildText(extra);
    }

    /**
     * A body that starts with a digit is tried as a list of numbers. If it is one, it comes back
     * as a SpannedString with one span over the whole text. Any other body is a plain String, and
     * an empty body gives an empty string.
     */
    private CharSequence buildBody() {
        if (bodyChars.length == 0) {
            return "";
        }

        char leadingChar = bodyChars[0];
        if (CharTypes.isDigit(leadingChar)) {
            CharSequence numberText = buildNumberSpan(bodyChars);
            if (numberText != null) {
                return new SpannedString(numberText);
            }
        }
        return new String(bodyChars);
    }

    /**
     * Marks the whole text as a link when it is a list of numbers separated by commas.
     */
    private Spanned buildNumberSpan(char[] chars) {
        // Each number must fit in a short. Separators are a comma, fullwidth comma or ideographic
        // comma, with optional spaces around them. For "12, 34", the scan reads 12, skips the
        // comma and space, reads 34 from offset 4 to the end, and the whole text gets one
        // PlainLinkSpan. "12 x" returns null at x, and "40000" fails the short parse.
        int length = chars.length;
        int start = 0;

        outer: while (true) {
            // The first character of each number has already been checked as a digit: by buildBody
            // for the first number and by the loop below for later ones. Scanning therefore starts
            // one past it, and a one-character body ends here and is spanned without parsing.
            int index = start + 1;
            if (index >= length) break;
            while (CharTypes.isDigit(chars[index]) && ++index < length) {
            }

            String numStr = new String(chars, start, index - start);
            try {
                Short.parseShort(numStr);
            } catch (NumberFormatException e) {
                return null;
            }

            if (index >= length) break;

            // Spaces up to the separator
            while (true) {
                char c = chars[index];
                switch (c) {
                    case ' ':
                        if (++index >= length) break outer;
                        continue;
                    case ',':
                    case '，':
                    case '、':
                        break;
                    default:
                        return null;
                }
                // A separator as the last character ends the scan as a success, so "12," is still
                // a link.
                if (++index >= length) break outer;
                break;
            }

            // Spaces up to the next number
            while (true) {
                char c = chars[index];
                if (c == ' ') {
                    // Spaces after a separator that run to the end fail the whole list, so "12, "
                    // returns null.
                    if (++index >= length) return null;
                    continue;
                }
                if (CharTypes.isDigit(c)) {
                    start = index;
                    continue outer;
                }
                return null;
            }
        }

        String fullText = new String(chars);
        SpannableString spanned = new SpannableString(fullText);
        spanned.setSpan(new PlainLinkSpan(), 0, fullText.length(), 0);
        return spanned;
    }

    /**
     * Text with at least one link span is copied into a SpannedString; text with none becomes a
     * plain String.
     */
    private CharSequence buildText(SureExtra extra) {
        if (extra == null) {
            return null;
        }

        if (extra.spans != null && extra.spans.length > 0) {
            return new SpannedString(extra);
        }
        return new String(extra.chars);
    }

    /**
     * Duplicates are ignored, checked with contains. A header already built keeps its old count
     * until clearCaches drops it.
     */
    void addReferrer(SureItem referrer) {
        if (referringPosts == null) {
            referringPosts = new ResList();
        }
        if (!referringPosts.contains(referrer)) {
            referringPosts.add(referrer);
        }
    }

    /**
     * Drops the referrers, grouping and tag, and the header and title built from them. The author,
     * body, links, numbers and full text stay cached because they depend only on final fields.
     */
    void clearCaches() {
        referringPosts = null;
        thread = null;
        tag = null;
        cachedHeader = null;
        cachedTitle = null;
    }

    void resetSelection() {
        highlightStart = 0;
        highlightEnd = -1;
        selectionLength = -1;
    }

    /**
     * True when any of filterUrls equals one of this item's kind-1 link URLs; false when the item
     * has none.
     */
    boolean hasLinkIn(List filterUrls) {
        List links = getLinks();
        if (links == null) {
            return false;
        }
        for (int i = 0, size = filterUrls.size(); i < size; i++) {
            if (links.contains(filterUrls.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first markup span whose type equals the argument, or null.
     */
    MarkupSpan findMarkup(int type) {
        if (markupSpans == null) {
            return null;
        }
        for (int i = 0, len = markupSpans.length; i < len; i++) {
            if (markupSpans[i].type == type) {
                return markupSpans[i];
            }
        }
        return null;
    }

    LongMultiMap getTag() {
        return tag;
    }

    /**
     * Uses the ID label, or an empty string when there is no ID data, and caches it after the
     * first call.
     */
    CharSequence getAuthorName() {
        if (cachedAuthor != null) {
            return cachedAuthor;
        }
        if (idInfo == null) {
            cachedAuthor = "";
        } else {
            cachedAuthor = new String(idInfo.label);
        }
        return cachedAuthor;
    }

    public CharSequence getFullText() {
        return cachedFullText;
    }

    /**
     * Collects the URLs of link spans whose kind is 1, only once. If no span has that kind,
     * linkCount stays 0 and every later call returns null without scanning.
     */
    ArrayList getLinks() {
        if (linkCount == 0) {
            return null;
        }

        ArrayList linkList;
        if (linkCount > 0) {
            linkList = links;
        } else if (linkSpans == null) {
            // no links in this item
            linkCount = 0;
            linkList = null;
        } else {
            linkCount = 0;
            linkList = null;
            for (LinkSpan span : linkSpans) {
                if (span.kind == 1) {
                    linkCount++;
                    if (linkList == null) {
                        linkList = new ArrayList();
                    }
                    linkList.add(span.getURL());
                }
            }
            links = linkList;
        }
        return linkList;
    }

    /**
     * Returns a CharSequence of the item number and the number of referring posts.
     *
     * @see #getReferrers()
     */
    CharSequence getHeaderLabel() {
        if (cachedHeader != null) {
            return cachedHeader;
        }

        // A negative number shows as "???".
        if (number < 0) {
            cachedHeader = "???";
            return cachedHeader;
        }

        // With referrers, the label is the number, a newline and the count in parentheses. For
        // example, 12 with three referrers gives 12 over (3), made clickable by one PlainLinkSpan.
        // Without referrers, it is just "12".
        ResList referrers = getReferrers();
        if (referrers != null) {
            // The builder is one static instance shared by every item, so it is cleared before
            // each use and turned into a String before anything else reuses it.
            StringBuilder sb = SHARED_BUILDER;
            sb.setLength(0);
            sb.append(number).append('\n').append('(').append(referrers.size()).append(')');
            String str = sb.toString();

            SpannableString labeled = new SpannableString(str);
            labeled.setSpan(new PlainLinkSpan(), 0, str.length(), 0);
            cachedHeader = labeled;
        } else {
            cachedHeader = Integer.toString(number);
        }

        return cachedHeader;
    }

    /**
     * A negative parse result fails the check above, so such timestamps are parsed again on each
     * call.
     */
    public long getNumericId() {
        if (numericId >= 0) return numericId;

        numericId = TimestampParser.parseTimestamp(timestamp);
        return numericId;
    }

    /**
     * Without a grouping map, or when no group holds this name, the title is the plain name.
     * Otherwise it adds the item's 1-based position and the group size: the second of five posts
     * named "abc" gives "abc[2/5]", spanned as a link. A null or empty name gives an empty title.
     */
    public CharSequence getTitleLabel() {
        if (cachedTitle != null) {
            return cachedTitle;
        }
        if (nameChars == null || nameChars.length == 0) {
            cachedTitle = "";
            return cachedTitle;
        }

        CharSequence labelSeq;
        if (thread == null) {
            labelSeq = new String(nameChars);
            cachedTitle = labelSeq;
            return labelSeq;
        }

        ResList matching = thread.get(nameChars);
        if (matching == null) {
            labelSeq = new String(nameChars);
            cachedTitle = labelSeq;
            return labelSeq;
        }

        int index = matching.indexOf(this) + 1;
        int total = matching.size();

        StringBuilder sb = SHARED_BUILDER;
        sb.setLength(0);
        sb.ensureCapacity(16);
        String title = sb.append(nameChars).append('[')
                .append(index).append('/')
                .append(total).append(']').toString();

        SpannableString styled = new SpannableString(title);
        labelSeq = styled;
        styled.setSpan(new PlainLinkSpan(), 0, title.length(), 0);
        cachedTitle = labelSeq;

        return labelSeq;
    }

    CharArrayMap getThread() {
        return thread;
    }

    public CharSequence getBodyText() {
        if (cachedText != null) {
            return cachedText;
        }
        cachedText = buildBody();
        return cachedText;
    }

    /**
     * Parses the body as comma-separated numbers after turning fullwidth and ideographic commas
     * into plain ones. Each trimmed part must parse as a short, and failures and values of 0 or
     * below are dropped, so "3, x、5, -2" gives [3, 5]. The result, possibly the shared empty
     * array, is cached.
     */
    int[] getNumbers() {
        if (parsedNumbers != null) {
            return parsedNumbers;
        }

        String text = new String(bodyChars);
        // Convert fullwidth comma to regular comma
        if (text.indexOf('，') >= 0) {
            text = text.replace('，', ',');
        }
        if (text.indexOf('、') >= 0) {
            text = text.replace('、', ',');
        }
        ArrayList parsed = new ArrayList();
        String[] parts = text.split(",");
        short PARSE_FAILED = 0;

        for (String part : parts) {
            short num = PARSE_FAILED;
            try {
                num = Short.parseShort(part.trim());
            } catch (NumberFormatException e) {
            }
            if (num > 0) {
                parsed.add((int) num);
            }
        }

        int count = parsed.size();
        if (count == 0) {
            parsedNumbers = EMPTY_INTS;
        } else {
            parsedNumbers = new int[count];
            for (int i = 0; i < count; i++) {
                parsedNumbers[i] = (Integer) parsed.get(i);
            }
        }
        return parsedNumbers;
    }

    ResList getReferrers() {
        return referringPosts;
    }

    /**
     * Backward search over the whole item, starting at the end of the marked text.
     */
    MatchResult findMatch(SearchMatcher pattern) {
        return findMatchAt(pattern, 4, Integer.MAX_VALUE);
    }

    /**
     * Searches backward from the given field down to the body, in the order 4, 3, 2, 1, 0. Only
     * the first field searched gets endOffset; later fields are searched from their end. With
     * fields 2 and endOffset 5, the name is searched before offset 5, then the whole timestamp and
     * body. A fields value of 0 or less searches only the body, limited by endOffset. A null ID or
     * timestamp skips that field.
     */
    MatchResult findMatchAt(SearchMatcher pattern, int fields, int endOffset) {
        if (status != 0) {
            return null;
        }

        // Only the field the search starts in uses the given offset
        int bodyOffset = Integer.MAX_VALUE;
        SearchMatcher.MatchResult result;

        if (fields >= 4) {
            result = pattern.findLastBefore(spannedChars, endOffset);
            if (result != null) {
                return new MatchResult(4, result);
            }
            endOffset = Integer.MAX_VALUE;
        }
        if (fields >= 3) {
            if (idInfo != null) {
                result = pattern.findLastBefore(idInfo.label, endOffset);
                if (result != null) {
                    return new MatchResult(3, result);
                }
            }
            endOffset = Integer.MAX_VALUE;
        }
        if (fields >= 2) {
            result = pattern.findLastBefore(nameChars, endOffset);
            if (result != null) {
                return new MatchResult(2, result);
            }
            endOffset = Integer.MAX_VALUE;
        }
        if (fields >= 1) {
            if (timestamp != null) {
                result = pattern.findLastBefore(timestamp.toCharArray(), endOffset);
                if (result != null) {
                    return new MatchResult(1, result);
                }
            }
        } else {
            bodyOffset = endOffset;
        }

        result = pattern.findLastBefore(bodyChars, bodyOffset);
        if (result != null) {
            return new MatchResult(0, result);
        }
        return null;
    }

    /**
     * Forward search over the whole item, starting at the body's first character.
     */
    MatchResult findMatchDefault(SearchMatcher pattern) {
        return findMatchFrom(pattern, 0, 0);
    }

    /**
     * Mirrors findMatchAt but moves forward from the given field up to the marked text. Only the
     * first field searched gets startOffset, and the rest start at 0. A value of 4 or more
     * searches only the marked text from startOffset.
     */
    MatchResult findMatchFrom(SearchMatcher pattern, int fields, int startOffset) {
        if (status != 0) {
            return null;
        }

        // Only the field the search starts in uses the given offset
        int spannedOffset = 0;
        SearchMatcher.MatchResult result;

        if (fields <= 0) {
            result = pattern.findFirstFrom(bodyChars, startOffset);
            if (result != null) {
                return new MatchResult(0, result);
            }
            startOffset = 0;
        }
        if (fields <= 1) {
            if (timestamp != null) {
                result = pattern.findFirstFrom(timestamp.toCharArray(), startOffset);
                if (result != null) {
                    return new MatchResult(1, result);
                }
            }
            startOffset = 0;
        }
        if (fields <= 2) {
            result = pattern.findFirstFrom(nameChars, startOffset);
            if (result != null) {
                return new MatchResult(2, result);
            }
            startOffset = 0;
        }
        if (fields <= 3) {
            if (idInfo != null) {
                result = pattern.findFirstFrom(idInfo.label, startOffset);
                if (result != null) {
                    return new MatchResult(3, result);
                }
            }
        } else {
            spannedOffset = startOffset;
        }

        result = pattern.findFirstFrom(spannedChars, spannedOffset);
        if (result != null) {
            return new MatchResult(4, result);
        }
        return null;
    }

    void setTag(LongMultiMap value) {
        tag = value;
    }

    /**
     * Resets the cached title so the next getTitleLabel uses the new grouping; the header is left
     * as it is.
     */
    void setThread(CharArrayMap value) {
        thread = value;
        cachedTitle = null;
    }

    void setSelection(int start, int end, int length) {
        highlightStart = start;
        highlightEnd = end;
        selectionLength = length;
    }

    /**
     * The row names map onto existing labels: the title is the header with number and referrer
     * count, the subtitle is the body, the source is the name title, and the image URLs are the
     * links.
     */
    CharSequence getTitleText() {
        return getHeaderLabel();
    }

    CharSequence getSubtitleText() {
        return getBodyText();
    }

    CharSequence getSourceText() {
        return getTitleLabel();
    }

    ArrayList getImageUrls() {
        return getLinks();
    }

    /**
     * The reply range of the anchor that starts at the given offset of the body, or null when no
     * anchor starts there.
     */
    ResRange getRange(int offset) {
        MarkupSpan span = findMarkup(offset);
        return span == null ? null : new ResRange(span.first, span.last);
    }

    /**
     * A hit recorded as a field code (0 to 4, as in the find methods), a start offset and a
     * length. The second constructor turns the matcher's end into a length.
     */
    static class MatchResult {
        final int start;
        final int length;
        final int type;

        MatchResult(int type, int start, int length) {
            this.type = type;
            this.start = start;
            this.length = length;
        }

        MatchResult(int type, SearchMatcher.MatchResult result) {
            this(type, result.start, result.end - result.start);
        }
    }

    /**
     * Shared by every item whose body holds no positive numbers.
     */
    private static final int[] EMPTY_INTS = new int[0];
    private static final StringBuilder SHARED_BUILDER = new StringBuilder();
}
