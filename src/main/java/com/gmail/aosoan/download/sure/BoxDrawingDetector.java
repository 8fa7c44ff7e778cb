/*
 * Decides in two passes whether an item's text looks like box-drawing art. The first pass is a
 * quick regex search for a double space or a character in U+2500–U+257F. The second pass counts
 * characters by their Unicode category. Each detector keeps one compiled pattern and one reusable
 * regex subject, so calls on the same detector must not overlap.
 */
package com.gmail.aosoan.download.sure;

import com.gmail.aosoan.util.AoLog;

import regex.Regex;
import regex.RegexException;

// Detects body text that contains double spaces or box drawing characters and
// consists mostly of spaces, punctuation and symbols.
class BoxDrawingDetector {
    private final Regex pattern;
    private final Regex.Subject matcher;

    /**
     * A compile failure is logged and rethrown unchecked, so construction fails instead of leaving
     * the pattern unset.
     */
    BoxDrawingDetector() {
        try {
            pattern = Regex.compile("  |[\\u2500-\\u257f]", 2);
        } catch (RegexException e) {
            String text = e.toString();
            AoLog.logError(text);
            throw new RuntimeException(e);
        }
        matcher = new Regex.Subject();
    }

    boolean isMostlyBoxDrawing(SureItem item) {
        char[] text = item.spannedChars;
        if (text == null)
            return false;

        // The shared subject still holds the previous call's values, so it is pointed at the whole
        // array before each search.
        matcher.chars = text;
        matcher.offset = 0;
        matcher.position = matcher.end = text.length;
        // Text with no double space and no box-drawing character is rejected before any counting.
        if (pattern.lookupAll(matcher) == null)
            return false;

        int total = text.length;
        int out = 0;
        int blank = 0;

        for (char ch : text) {
            switch (Character.getType(ch)) {
            case Character.SPACE_SEPARATOR:
            case Character.DASH_PUNCTUATION:
            case Character.START_PUNCTUATION:
            case Character.END_PUNCTUATION:
            case Character.CONNECTOR_PUNCTUATION:
            case Character.OTHER_PUNCTUATION:
            case Character.MATH_SYMBOL:
            case Character.CURRENCY_SYMBOL:
            case Character.MODIFIER_SYMBOL:
            case Character.OTHER_SYMBOL:
            case Character.INITIAL_QUOTE_PUNCTUATION:
            case Character.FINAL_QUOTE_PUNCTUATION:
                ++out;
                continue;
            // Only the Unicode line-separator category lands here. An ordinary newline is a
            // control character, falls to the default branch, and so stays in the divisor.
            case Character.LINE_SEPARATOR:
                ++blank;
                continue;
            default:
                break;
            }
        }

        // The ratio is symbols and punctuation over all characters except line separators. For
        // example, 10 chars with 1 line separator and 4 punctuation gives 4/9 ≈ 0.44, which is not
        // below 0.4, so the result is true. The regex match ensures the divisor is positive.
        return !(((float) out) / (total - blank) < 0.4f);
    }
}
