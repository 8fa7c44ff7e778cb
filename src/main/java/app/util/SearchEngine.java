package app.util;

import java.text.Normalizer;

/**
 * Character folding for searches: full-width and half-width forms, kana with (semi-)voiced
 * marks, and the character classes used when turning a title into a pattern.
 */
public abstract class SearchEngine {

    /** File extensions (with the dot, lower case) of images the app opens and caches. */
    public static final String[] ALLOWED_EXTENSIONS = {
            ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"
    };

    /** Full-width forms of U+FF61..U+FF9F (half-width punctuation and katakana), in order. */
    private static final String HALF_KANA_FULL =
            "\u3002\u300C\u300D\u3001\u30FB\u30F2\u30A1\u30A3\u30A5\u30A7\u30A9\u30E3\u30E5\u30E7\u30C3"
            + "\u30FC\u30A2\u30A4\u30A6\u30A8\u30AA\u30AB\u30AD\u30AF\u30B1\u30B3\u30B5\u30B7\u30B9"
            + "\u30BB\u30BD\u30BF\u30C1\u30C4\u30C6\u30C8\u30CA\u30CB\u30CC\u30CD\u30CE\u30CF\u30D2"
            + "\u30D5\u30D8\u30DB\u30DE\u30DF\u30E0\u30E1\u30E2\u30E4\u30E6\u30E8\u30E9\u30EA\u30EB"
            + "\u30EC\u30ED\u30EF\u30F3\u309B\u309C";

    /**
     * The half-width form of a full-width character (ASCII, the ideographic space, katakana and
     * Japanese punctuation), or c itself if it has none. E.g. U+FF21 (Ａ) gives 'A', U+30AB (カ)
     * gives U+FF76 (ｶ).
     */
    public static int widthVariant(int c) {
        // Full-width ASCII sits at a fixed offset of 0xFEE0 from '!'..'~', e.g. U+FF21 minus
        // 0xFEE0 is 0x41, 'A'.
        if (0xFF01 <= c && c <= 0xFF5E) {
            return c - 0xFEE0;
        }
        if (c == 0x3000) {
            return ' ';
        }
        // Only characters found in HALF_KANA_FULL map; hiragana and the rest of this block come
        // back unchanged.
        if (0x3000 < c && c <= 0x30FF) {
            int i = HALF_KANA_FULL.indexOf(c);
            if (i >= 0) {
                return 0xFF61 + i;
            }
        }
        return c;
    }

    /**
     * The full-width form of a half-width character, or c itself if it has none: the reverse of
     * widthVariant.
     */
    public static int reverseWidthVariant(int c) {
        // Space is left out of this range because its full-width form is U+3000, not ' ' + 0xFEE0.
        if (0x21 <= c && c <= 0x7E) {
            return c + 0xFEE0;
        }
        if (c == ' ') {
            return 0x3000;
        }
        if (0xFF61 <= c && c <= 0xFF9F) {
            return HALF_KANA_FULL.charAt(c - 0xFF61);
        }
        return c;
    }

    /**
     * For a kana with a voiced mark (e.g. ガ), the half-width base that is written before U+FF9E
     * for the same sound (ｶ); 0 when there is none (e.g. for hiragana).
     */
    public static int voicedBase(int cp) {
        return markedBase(cp, '\u3099');
    }

    /** As voicedBase, for a semi-voiced mark (パ gives ﾊ, written before U+FF9F). */
    public static int semiVoicedBase(int cp) {
        return markedBase(cp, '\u309A');
    }

    private static int markedBase(int cp, char mark) {
        // Only hiragana and katakana are decomposed; anything else has no base.
        if (cp < 0x3041 || cp > 0x30FF) {
            return 0;
        }
        // NFD splits a marked kana into its base and a combining mark, e.g. ガ into カ and U+3099.
        String d = Normalizer.normalize(new String(Character.toChars(cp)), Normalizer.Form.NFD);
        // Any other length, or another mark, means the character does not carry this mark.
        if (d.length() != 2 || d.charAt(1) != mark) {
            return 0;
        }
        int base = widthVariant(d.charAt(0));
        // A base with no half-width form, such as a hiragana, stays below U+FF61 and gives 0.
        return base >= 0xFF61 ? base : 0;
    }

    /** A space, half or full width. */
    public static boolean isSpace(char c) {
        // Tab counts, but other ASCII white space such as a newline does not.
        return c == ' ' || c == '\t' || c == '\u3000';
    }

    /** A decimal digit, half or full width. */
    public static boolean isDigit(char c) {
        return ('0' <= c && c <= '9') || ('\uFF10' <= c && c <= '\uFF19');
    }
}
