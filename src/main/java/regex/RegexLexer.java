/*
 * Splits a pattern into tokens, one per nextToken call, writing a numeric type and an int value
 * into a Token owned by the caller. Mode fields carried between calls (inside brackets, inside
 * braces, open-group depth) decide how each character is read. When input runs out, nextToken
 * reports any group, bracket or brace still open instead of returning the end token 0. Surrogate
 * pairs are joined into one code point. quote rewrites metacharacters as \xNN escapes that
 * nextToken reads back as literal code points, and skipHexEscape measures such an escape in a char
 * array.
 */
package regex;

/**
 * Tokenizes a regex pattern string.
 */
class RegexLexer {

    /**
     * Quotes special characters for matching 'as-is'.
     * @param pattern a string
     * @return the same string with special characters escaped
     */
    static String quote(String pattern) {
        // Each listed metacharacter becomes a backslash, x and two hex digits, which nextToken
        // turns back into a type 31 literal; a.b becomes a\x2eb. Any other char, including each
        // surrogate half, is copied as it is.
        if (pattern.length() == 0) return pattern;
        String res = "";
        for (char c : pattern.toCharArray()) {
            res += switch (c) {
                case '\\' -> "\\x5c";
                case '{' -> "\\x7b";
                case '}' -> "\\x7d";
                case '[' -> "\\x5b";
                case ']' -> "\\x5d";
                case '(' -> "\\x28";
                case ')' -> "\\x29";
                case '*' -> "\\x2a";
                case '+' -> "\\x2b";
                case '?' -> "\\x3f";
                case '$' -> "\\x24";
                case '^' -> "\\x5e";
                case '|' -> "\\x7c";
                case '.' -> "\\x2e";
                default -> String.valueOf(c);
            };
        }
        return res;
    }

    private static boolean isDecimalDigit(int cp) {
        // ASCII digits only; other Unicode digits end a number.
        return '0' <= cp && cp <= '9';
    }

    private static boolean isHexDigit(int cp) {
        return '0' <= cp && cp <= '9' || 'A' <= cp && cp <= 'F' || 'a' <= cp && cp <= 'f';
    }

    /**
     * Parses the flags of a {@code (?flags:} group.
     * @return the cleared flags in the high 16 bits, the set flags in the low 16 bits
     */
    private int parseFlags() throws RegexException {
        // Called with this.pos just past (?; it reads up to and including ':'. Input ending before
        // ':' is error 3, as is any character other than i, I, - or ':'.
        int len = chars.length;
        if (this.pos >= len) throw new RegexException(3);
        // This local boolean shadows the field and records whether a '-' has been seen; this.pos
        // stays the read index.
        boolean pos = true;
        int flags = 0, negFlags = 0;
        while (true) {
            // bit 1 folds letter case, bit 2 folds full-width forms
            switch (chars[this.pos]) {
                case '-':
                    pos = false;
                    break;
                case 'I':
                    if (pos) flags |= 2;
                    else negFlags |= 2;
                    break;
                case 'i':
                    if (pos) flags |= 1;
                    else negFlags |= 1;
                    break;
                case ':':
                    ++this.pos;
                    // For (?i-I: this gives 2 << 16 | 1 = 0x20001, while (?: gives 0, which
                    // changes nothing. A repeated letter or '-' is accepted.
                    return negFlags << 16 | flags;
                default:
                    throw new RegexException(3);
            }
            ++this.pos;
            if (this.pos >= len) {
                throw new RegexException(3);
            }
        }
    }

    /**
     * Returns the index just past a backslash, x and one or two hex digits starting at pos, or -1
     * when that form is absent; pos must be below end. For \x2e at 0 with end 4 it returns 4, for
     * \x2 with end 3 it returns 3, and a bare \x gives -1.
     */
    static int skipHexEscape(char[] chars, int pos, int end) {
        if (chars[pos] == '\\') {
            if (++pos >= end) return -1;
            if (chars[pos] == 'x') {
                if (++pos >= end) return -1;
                if (isHexDigit(chars[pos])) {
                    if (++pos >= end) return pos;
                    if (isHexDigit(chars[pos])) {
                        if (++pos >= end) return pos;
                    }
                    return pos;
                }
            }
        }
        return -1;
    }

    /**
     * pos is the read index into chars and depth is the count of open parentheses; inCharClass and
     * inRepeat record whether the lexer is between [ and ] or between { and }.
     */
    private int pos, depth;
    private boolean inCharClass, inRepeat;
    private final char[] chars;

    RegexLexer(String pattern) {
        this.chars = pattern.toCharArray();
    }

    void nextToken(Token tok) throws RegexException {
        // type 0 marks the end of input
        tok.type = 0;
        tok.value = 0;

        char[] chars = this.chars;
        int len = chars.length;
        if (pos >= len) {
            // At end of input, an open group gives error 12, an open bracket 11 and an open brace
            // 10, checked in that order; otherwise tok stays type 0.
            if (depth != 0) {
                throw new RegexException(12);
            }
            if (inCharClass) {
                throw new RegexException(11);
            }
            if (inRepeat) {
                throw new RegexException(10);
            }
            return;
        }
        int cp = chars[pos++];
        // A high surrogate followed by a low one becomes a single supplementary code point, so it
        // lexes as one literal.
        if (0xD800 <= cp && cp <= 0xDBFF && pos < len && Character.isLowSurrogate(chars[pos])) {
            cp = Character.toCodePoint((char)cp, this.chars[pos++]);
        }
        // Inside braces, only '}' (16), ',' (17) and decimal numbers (18, value parsed) are legal;
        // anything else is error 5. After the 15 for '{', the rest of {2,15} gives 18/2, 17,
        // 18/15, 16.
        if (inRepeat) {
            switch (cp) {
                case '}':
                    inRepeat = false;
                    tok.type = 16;
                    return;
                case ',':
                    tok.type = 17;
                    return;
                default:
                    if (isDecimalDigit(cp)) {
                        int start = pos - 1;
                        while (pos < len && isDecimalDigit(chars[pos])) {
                            ++pos;
                        }
                        // The digit run is parsed whole; a run too large for an int makes
                        // Integer.parseInt throw NumberFormatException.
                        tok.value =  Integer.parseInt(new String(chars, start, pos - start));
                        tok.type = 18;
                        return;
                    }
                    throw new RegexException(5);
            }
        }
        if (cp == '\\') {
            // A trailing backslash yields the end token 0 without an error.
            if (pos >= len) {
                return;
            }
            boolean noHexDigits = false;
            switch (chars[pos++]) {
                case 'x':
                case 'u':
                    if (pos >= len) {
                        return;
                    }
                    cp = chars[pos];
                    if (isHexDigit(cp)) {
                        int nDigits = 0;
                        switch (chars[pos - 1]) {
                            case 'u': nDigits = 4; break;
                            case 'x': nDigits = 2; break;
                        }
                        int start = pos;
                        for (int i = 0; i < nDigits; ++i) {
                            if (++pos >= len || !isHexDigit(this.chars[pos])) {
                                break;
                            }
                        }
                        String hexDigits = new String(chars, start, pos - start);
                        tok.value =  Integer.parseInt(hexDigits, 16);
                        tok.type = 31;
                        return;
                    }
                    // the following character is tokenized as if it were not escaped
                    noHexDigits = true;
                    break;
                // These map to control characters and then reach the type 31 literal below.
                case 'n': cp = '\n'; break;
                case 'r': cp = '\r'; break;
                case 't': cp = '\t'; break;
                case 'f': cp = '\f'; break;
                // Class escapes carry no value: \s 20, \S 21, \a 22, \d 23, \D 24, \h 25, \w 26,
                // \W 27.
                case 'a':
                    tok.type = 22;
                    return;
                case 'd':
                    tok.type = 23;
                    return;
                case 'D':
                    tok.type = 24;
                    return;
                case 's':
                    tok.type = 20;
                    return;
                case 'S':
                    tok.type = 21;
                    return;
                case 'w':
                    tok.type = 26;
                    return;
                case 'W':
                    tok.type = 27;
                    return;
                case 'h':
                    tok.type = 25;
                    return;
                default:
                    // Any other escaped char stands for itself, so \. or \[ is a literal and never
                    // a metacharacter.
                    cp = chars[pos - 1];
            }
            if (!noHexDigits) {
                tok.value =  cp;
                tok.type = 31;
                return;
            }
        }
        // Inside brackets only -, [ and ] are special, so ^, $, ( and the like fall through as
        // literals; a nested [ is error 2.
        if (inCharClass) {
            switch (cp) {
                case '-': tok.type = 14; return;
                case '[': throw new RegexException(2);
                case ']':
                    inCharClass = false;
                    tok.type = 13;
                    return;
            }
        }
        else switch (cp) {
            // Outside brackets, { enters repeat mode (15), and [ or [^ opens a class as 11 or 12.
            // A stray } is error 10 and a stray ] is error 11.
            case '{':
                inRepeat = true;
                tok.type = 15;
                return;
            case '}': throw new RegexException(10);
            case '[':
                inCharClass = true;
                if (pos < len && chars[pos] == '^') {
                    ++pos;
                    tok.type = 12;
                } else {
                    tok.type = 11;
                }
                return;
            case ']': throw new RegexException(11);
            case '^':
                tok.type = 6;
                return;
            case '$':
                tok.type = 7;
                return;
            case '.':
                tok.type = 30;
                return;
            case '?':
                tok.type = 3;
                return;
            case '*':
                tok.type = 4;
                return;
            case '+':
                tok.type = 5;
                return;
            case '|':
                tok.type = 1;
                return;
            // Each ( raises depth. (? is followed by a flag list parsed into value, giving type 9;
            // otherwise the type is 8.
            case '(':
                ++depth;
                if (pos < len && chars[pos] == '?') {
                    ++pos;
                    tok.value = parseFlags();
                    tok.type = 9;
                } else {
                    tok.type = 8;
                }
                return;
            case ')':
                // A ) with no open group is error 12, the same code that reports an unclosed group
                // at end of input.
                if (--depth < 0) throw new RegexException(12);
                tok.type = 10;
                return;
        }
        // 31: a literal code point
        tok.value = cp;
        tok.type = 31;
    }

    int getDepth() {
        // The number of groups opened and not yet closed.
        return depth;
    }
}
