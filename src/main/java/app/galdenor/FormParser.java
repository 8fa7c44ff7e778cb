/*
 * Pulls the input fields out of an HTML form held in a char array. parseInputs bounds the form
 * with findFormStart and findFormEnd, then repeatedly finds an input tag and lets one reused
 * InputTagParser read its attributes into a FormField. Inputs that have both a name and a value
 * are kept in document order. Every pattern is compiled anew on each call, and a compile failure
 * is logged and rethrown as a RuntimeException.
 */
package app.galdenor;

import app.http.FormField;
import app.util.TextUtil;
import com.gmail.aosoan.util.AoLog;
import regex.Regex;
import regex.RegexException;

import java.util.ArrayList;
import java.util.List;

abstract class FormParser
{
    /**
     * Returns where a closing form tag found between offset and limit starts, which serves as the
     * exclusive end of the form body; the result is -1 when the search yields no span.
     */
    private static int findFormEnd(char[] chars, int offset, int limit)
    {
        Regex formEndRegex;
        try
        {
            formEndRegex = Regex.compile("</\\s*form\\s*>", 1);
        }
        catch (RegexException e)
        {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }

        Regex.Subject subject =
                new Regex.Subject(chars, offset, limit, limit);
        Regex.Span span = formEndRegex.lookupAll(subject);
        return (span == null) ? -1 : span.start;
    }

    /**
     * Returns the index just past the '>' that ends the opening form tag, which is where the form
     * body starts. The result is -1 when no opening tag matches or its '>' does not appear before
     * limit.
     */
    private static int findFormStart(char[] chars, int offset, int limit)
    {
        Regex formBeginRegex;
        try
        {
            formBeginRegex = Regex.compile("<\\s*form\\s+", 1);
        }
        catch (RegexException e)
        {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }

        Regex.Subject subject =
                new Regex.Subject(chars, offset, limit, limit);
        Regex.Span span = formBeginRegex.lookupAll(subject);
        if (span == null) return -1;

        for (int i = span.end; i < limit; ++i)
        {
            if (chars[i] == '>')
            {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Returns null rather than an empty list when there is no form or the form is not closed, so
     * callers can tell a missing form from one with no inputs.
     */
    static List parseInputs(char[] chars, int limit)
    {
        int offset = findFormStart(chars, 0, limit);
        if (offset < 0) return null;

        // From here on, limit is the form's end, so inputs after the closing tag are ignored.
        limit = findFormEnd(chars, offset, limit);
        if (limit < 0) return null;

        Regex tagNameRegex;
        try
        {
            tagNameRegex = Regex.compile("<\\s*input", 1);
        }
        catch (RegexException e)
        {
            AoLog.logError(e.toString());
            throw new RuntimeException(e);
        }
        ArrayList result = new ArrayList();
        InputTagParser tagParser = new InputTagParser();
        Regex.Subject subject =
                new Regex.Subject(chars, offset, limit, limit);

        while (offset < limit)
        {
            Regex.Span nameSpan = tagNameRegex.lookupAll(subject);
            if (nameSpan == null) break;

            offset = tagParser.parseTag(chars, nameSpan.end, limit);
            FormField field = tagParser.result;
            // Tags that lack a name or a value leave result null and are skipped.
            if (field != null)
            {
                result.add(field);
            }
            // The next search starts after the tag just read. If that tag had no '>', parseTag
            // returned limit and the loop ends.
            subject.offset = offset;
        }
        return result;
    }

    private static class InputTagParser
    {
        //<input
        //(ws attrName =ws "value") *
        //    (ws +ws)* >
        private final Regex typePattern;
        private final Regex namePattern;
        private final Regex valuePattern;
        private final Regex attrPattern;

        InputTagParser()
        {
            try
            {
                // Each pattern needs leading whitespace, so offset must sit on the space before an
                // attribute name. A match ends after the '=' and any spaces that follow it, which
                // is the start of the value.
                typePattern = Regex.compile("\\s+type\\s*=\\s*", 1);
                namePattern = Regex.compile("\\s+name\\s*=\\s*", 1);
                valuePattern = Regex.compile("\\s+value\\s*=\\s*", 1);
                // Fallback for any other attribute; it is matched only so that its value can be
                // skipped.
                attrPattern = Regex.compile(
                        "\\s+\\a(\\a|\\d)*\\s*=\\s*", 1);
            }
            catch (RegexException e)
            {
                AoLog.logError(e.toString());
                throw new RuntimeException(e);
            }
        }

        private static boolean isSpace(int codePoint)
        {
            return (codePoint == ' ')
                    || (codePoint == '\t')
                    || (codePoint == '\r')
                    || (codePoint == '\n');
        }

        private static final int TYPE_ID = 1;
        private static final int NAME_ID = 2;
        private static final int VALUE_ID = 3;

        FormField result;

        // Reads the attributes of one input tag into result and returns
        // the offset just past the tag's closing '>'.
        int parseTag(char[] chars, int offset, int end)
        {
            String nameValue = null;
            String valueValue = null;
            result = null;

            // The tag ends at the first '>' after the tag name; when there is none, end is
            // returned and result stays null.
            int tagLimit = TextUtil.indexOfChar(chars, offset, end, '>');
            if (tagLimit < 0)
            {
                return end;
            }

            int resumeOffset = tagLimit + 1;

            // Each pass matches one attribute, trying type, then name, then value, then the
            // generic pattern. If none matches, e.g. at a bare attribute or '/', reading stops,
            // but the fields found so far still count.
            while (offset < tagLimit)
            {
                int patternId;
                int patternLen = typePattern.match(chars, offset, tagLimit);
                if (patternLen > 0)
                {
                    patternId = TYPE_ID;
                }
                else
                {
                    patternLen = namePattern.match(chars, offset, tagLimit);
                    if (patternLen > 0)
                    {
                        patternId = NAME_ID;
                    }
                    else
                    {
                        patternLen = valuePattern.match(
                                chars, offset, tagLimit);
                        if (patternLen > 0)
                        {
                            patternId = VALUE_ID;
                        }
                        else
                        {
                            patternLen = attrPattern.match(
                                    chars, offset, tagLimit);
                            if (patternLen <= 0)
                            {
                                break;
                            }
                            patternId = 0;
                        }
                    }
                }

                int valIdx = offset + patternLen;
                if (valIdx >= tagLimit) break;

                int valLimit;
                char v = chars[valIdx];
                // A quoted value runs to the next '"', searched up to end rather than tagLimit,
                // and offset resumes after the closing quote.
                if (v == '"')
                {
                    ++valIdx;
                    valLimit = TextUtil.indexOfChar(
                            chars, valIdx, end, '"');
                    if (valLimit < 0) break;
                    offset = valLimit + 1;
                }
                else
                {
                    // An unquoted value runs to the first whitespace or to the tag's end, e.g.
                    // type=submit> gives "submit".
                    offset = valIdx;
                    while (!isSpace((int) v))
                    {
                        if (++offset == tagLimit) break;
                        v = chars[offset];
                    }
                    valLimit = offset;
                }

                // The generic attribute's value is dropped, while an empty quoted value still
                // yields an empty string.
                if ((patternId != 0) && (valIdx <= valLimit))
                {
                    String text = new String(
                            chars, valIdx, valLimit - valIdx);

                    if (patternId == TYPE_ID)
                    {
                        // A type of submit, compared case-insensitively, sets the name to
                        // "submit". A later name attribute overrides it, and a later type=submit
                        // overrides an earlier name.
                        if (text.compareToIgnoreCase("submit") == 0)
                        {
                            nameValue = "submit";
                        }
                    }
                    else if (patternId == NAME_ID)
                    {
                        nameValue = text;
                    }
                    else if (patternId == VALUE_ID)
                    {
                        valueValue = text;
                    }
                }

                if (offset >= tagLimit) break;
            }

            // For example, <input type="hidden" name="key" value="42"> gives key=42, and <input
            // type=submit value="Go"> gives submit=Go.
            if ((nameValue != null) && (valueValue != null))
            {
                result = new FormField(nameValue, valueValue);
            }

            return resumeOffset;
        }
    }
}
