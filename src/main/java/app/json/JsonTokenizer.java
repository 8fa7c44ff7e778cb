/*
 * Splits a JSON string into tokens, one per nextToken call, writing each into a caller-supplied
 * JsonToken. A cursor skips whitespace, then the first character picks the token kind: punctuation
 * is consumed directly, literals are matched character by character, and strings and numbers go to
 * two nested scanners over the same input. Brace and bracket depths are counted as they pass and
 * checked only when input runs out. A malformed token raises JsonParseException; end of input
 * leaves the token with type zero.
 */
package app.json;

import app.util.JsonCharacters;

class JsonTokenizer {

    private final String input;
    private final int length;
    private final JsonStringReader stringReader;
    private final JsonNumberReader numberReader;
    private int position;
    /**
     * Opening characters increment and closing ones decrement; the counts are compared with zero
     * only once input is exhausted.
     */
    private int objectDepth;
    private int arrayDepth;

    /**
     * Creates a new tokenizer.
     *
     * @param str the input string containing JSON
     */
    JsonTokenizer(String str) {
        this.input = str;
        this.length = str.length();
        this.stringReader = new JsonStringReader(str);
        this.numberReader = new JsonNumberReader(str);
    }

    /**
     * Returns the index just past literal when the input at pos spells it exactly, or -1 when it
     * differs or would run past the end; for "null" at pos 3 of a 7-char input the result is 7.
     */
    private int matchLiteral(int pos, String literal) {
        int litLen = literal.length();
        int end = pos + litLen;

        if (end > this.length)
            return -1;

        for (int i = 0; i < litLen; i++) {
            if (literal.charAt(i) != this.input.charAt(pos + i))
                return -1;
        }
        return end;
    }

    void nextToken(JsonToken token) throws JsonParseException {
        // Clearing first means a call that finds no more input returns a token with type zero and
        // no stale value.
        token.reset();

        // Skip whitespace between tokens.
        while (this.position < this.length
                && JsonCharacters.isWhitespace(this.input.charAt(this.position))) {
            this.position++;
        }
        // Depth is verified only here; for example, an object that is never closed yields its
        // tokens normally and throws only on the call that finds nothing left.
        if (this.position >= this.length) {
            if (this.objectDepth != 0)
                throw new JsonParseException("Json: Unbalanced brace");
            if (this.arrayDepth != 0)
                throw new JsonParseException("Json: Unbalanced bracket");
            return;
        }

        char ch = this.input.charAt(this.position);

        switch (ch) {
            case '"':
                // The reader starts at the opening quote and returns the index after the closing
                // quote, or -1 when scanning runs off the end of the input.
                int end = this.stringReader.readString(this.position);
                if (end >= 0) {
                    this.position = end;
                    token.setStringValue(this.stringReader.getValue());
                    break;
                }
                throw new JsonParseException("Json: Invalid string token");
            case '{':
                this.objectDepth++;
                this.position++;
                token.setTokenType(JsonToken.BEGIN_OBJECT);
                break;
            case '[':
                this.arrayDepth++;
                this.position++;
                token.setTokenType(JsonToken.BEGIN_ARRAY);
                break;
            case 't':
                end = matchLiteral(this.position, "true");
                // A match always gives end > 0 because the literal is non-empty; the second test
                // rejects the match when the next character is one isTokenChar accepts, so the
                // literal must end at a token boundary.
                if (end > 0 && (end == this.length
                        || !JsonCharacters.isTokenChar(this.input.charAt(end)))) {
                    this.position = end;
                    token.setBooleanValue(true);
                    break;
                }
                throw new JsonParseException("Json: Invalid token");
            case 'f':
                end = matchLiteral(this.position, "false");
                if (end > 0 && (end == this.length
                        || !JsonCharacters.isTokenChar(this.input.charAt(end)))) {
                    this.position = end;
                    token.setBooleanValue(false);
                    break;
                }
                throw new JsonParseException("Json: Invalid token");
            case 'n':
                end = matchLiteral(this.position, "null");
                if (end > 0 && (end == this.length
                        || !JsonCharacters.isTokenChar(this.input.charAt(end)))) {
                    this.position = end;
                    token.setTokenType(JsonToken.NULL);
                    break;
                }
                throw new JsonParseException("Json: Invalid token");
            case ':':
                this.position++;
                token.setTokenType(JsonToken.SEP_COLON);
                break;
            case ',':
                this.position++;
                token.setTokenType(JsonToken.SEP_COMMA);
                break;
            case '}':
                this.objectDepth--;
                this.position++;
                token.setTokenType(JsonToken.END_OBJECT);
                break;
            case ']':
                this.arrayDepth--;
                this.position++;
                token.setTokenType(JsonToken.END_ARRAY);
                break;
            default:
                // A number may start only with '-' or a digit; the scanner returns its end index
                // and records whether a fraction or exponent was seen, and the text between is
                // then parsed with the matching Java parser.
                if (ch == '-' || JsonCharacters.isDigit(ch)) {
                    end = this.numberReader.scanNumber(this.position);
                    if (end < 0)
                        throw new JsonParseException("Json: Invalid number token");
                    String numStr = this.input.substring(this.position, end);
                    // isFloat is scanner state from the scanNumber call just above, so it must be
                    // read before any later scan.
                    if (this.numberReader.isFloat()) {
                        double dv;
                        try {
                            dv = Double.parseDouble(numStr);
                        } catch (NumberFormatException e) {
                            throw new JsonParseException("Json: Invalid number token");
                        }
                        token.setDoubleValue(dv);
                    } else {
                        long lv;
                        try {
                            // Integers outside long range, such as 9223372036854775808, make
                            // parseLong throw, which becomes a parse error rather than a float.
                            lv = Long.parseLong(numStr);
                        } catch (NumberFormatException e) {
                            throw new JsonParseException("Json: Invalid number token");
                        }
                        token.setLongValue(lv);
                    }
                    // The cursor moves only after parsing succeeds; on a throw it stays at the
                    // number's start.
                    this.position = end;
                    break;
                }
                throw new JsonParseException("Json: Invalid token");
        }
    }

    /**
     * Decodes one quoted string; the buffer is reused across calls and value holds the last
     * successful result.
     */
    private static class JsonStringReader {

        private String value;
        private final String input;
        private final StringBuilder buffer = new StringBuilder();

        JsonStringReader(String str) {
            this.input = str;
        }

        /**
         * Reads the string body after the opening quote at {@code pos},
         * decoding escape sequences, and returns the index after the
         * closing quote.
         */
        private int scanStringBody(int pos) {
            // Unescaped characters are copied in runs: gapStart marks where the current run began,
            // and the run is appended in one call when a quote or backslash ends it. Reading past
            // the end throws IndexOutOfBoundsException, which readString turns into -1, so the
            // loops carry no bounds checks.
            int i = pos + 1;
            while (true) {
                int gapStart = i;
                while (true) {
                    char ch = this.input.charAt(i);
                    if (ch == '"') {
                        if (gapStart < i) {
                            this.buffer.append(this.input, gapStart, i);
                        }
                        i++;
                        this.value = this.buffer.toString();
                        return i;
                    }
                    if (ch == '\\') {
                        break;
                    }
                    i++;
                }
                if (gapStart < i) {
                    this.buffer.append(this.input, gapStart, i);
                }
                // i now points at the character after the backslash; each branch leaves i on the
                // first character after the escape before ch is appended.
                i++;
                char ch = this.input.charAt(i);
                if (ch == 'u') {
                    // Up to four hex digits are taken, so u followed by 0041 yields 'A'; if the
                    // character after u is not a hex digit, ch stays 'u', that letter is appended
                    // and scanning resumes at the non-hex character.
                    if (JsonCharacters.isHexDigit(this.input.charAt(++i))) {
                        int mark = i;
                        for (; i - mark < 4; i++) {
                            if (!JsonCharacters.isHexDigit(this.input.charAt(i)))
                                break;
                        }
                        ch = (char) Integer.parseInt(this.input.substring(mark, i), 16);
                    }
                } else if (ch == 'b') {
                    // Code 8 is the backspace character for the b escape.
                    ch = 8;
                    i++;
                } else if (ch == 'f') {
                    ch = '\f';
                    i++;
                } else if (ch == 'n') {
                    ch = '\n';
                    i++;
                } else if (ch == 'r') {
                    ch = '\r';
                    i++;
                } else if (ch == 't') {
                    ch = '\t';
                    i++;
                } else {
                    // Any other escaped character, such as a quote, backslash or slash, is
                    // appended as itself.
                    i++;
                }
                this.buffer.append(ch);
            }
        }

        String getValue() {
            return this.value;
        }

        int readString(int pos) {
            this.value = null;
            // value is cleared so a failed read never exposes the previous string.
            this.buffer.setLength(0);

            try {
                return scanStringBody(pos);
            } catch (IndexOutOfBoundsException e) {
                return -1;
            } finally {
                // The buffer is emptied in every outcome, and its storage is trimmed once it has
                // grown beyond 4096 chars, so one long string does not keep a large array alive.
                this.buffer.setLength(0);
                if (this.buffer.capacity() > 4096)
                    this.buffer.trimToSize();
            }
        }
    }

    /**
     * Checks JSON number syntax from a start index and returns the index after the number or -1,
     * each step advancing position and handing off to the next. For example, "-12.5e3" passes
     * minus, integer digits over 12, dot, fraction over 5, exponent, then digits, returning the
     * index after 3 with isFloat set.
     */
    private static class JsonNumberReader {

        private final String input;
        private final int length;
        private int position;
        private boolean isFloat;

        JsonNumberReader(String str) {
            this.input = str;
            this.length = str.length();
        }

        private int scanAfterSign() {
            this.position++;
            if (this.position >= this.length)
                return -1;
            if (JsonCharacters.isDigit(this.input.charAt(this.position)))
                return scanIntegerDigits();
            return -1;
        }

        /**
         * Entered with position on a known digit; the do-while steps past it first, then over any
         * further digits.
         */
        private int scanIntegerDigits() {
            do {
                this.position++;
            } while (this.position < this.length
                    && JsonCharacters.isDigit(this.input.charAt(this.position)));
            return this.position;
        }

        /**
         * Entered on the first fraction digit; after the digit run an exponent may follow, as in
         * "5e3".
         */
        private int scanFractionDigits() {
            do {
                this.position++;
                if (this.position >= this.length) {
                    return this.position;
                }
            } while (JsonCharacters.isDigit(this.input.charAt(this.position)));
            char ch = this.input.charAt(this.position);
            if (ch == 'E' || ch == 'e')
                return scanExponent();
            return this.position;
        }

        /**
         * Reached from a leading digit or after '-'; digits run on, then a dot or exponent marker
         * switches to float mode, while any other character ends the integer and is left for the
         * next token.
         */
        private int scanNumberBody() {
            do {
                this.position++;
                if (this.position >= this.length) {
                    return this.position;
                }
            } while (JsonCharacters.isDigit(this.input.charAt(this.position)));

            char ch = this.input.charAt(this.position);
            if (ch == '.') {
                this.isFloat = true;
                return scanAfterDot();
            } else if (ch == 'E' || ch == 'e') {
                this.isFloat = true;
                return scanExponent();
            }
            return this.position;
        }

        private int scanAfterMinus() {
            this.position++;
            if (this.position >= this.length)
                return -1;
            if (JsonCharacters.isDigit(this.input.charAt(this.position)))
                return scanNumberBody();
            return -1;
        }

        /**
         * At least one digit must follow the dot, so "1." and "1.e5" return -1.
         */
        private int scanAfterDot() {
            this.position++;
            if (this.position >= this.length)
                return -1;
            char ch = this.input.charAt(this.position);
            if (JsonCharacters.isDigit(ch))
                return scanFractionDigits();
            return -1;
        }

        /**
         * The exponent needs a digit, optionally after one sign: "1e+2" is accepted, while "1e"
         * and "1e+" return -1.
         */
        private int scanExponent() {
            this.position++;
            if (this.position >= this.length)
                return -1;

            char ch = this.input.charAt(this.position);
            if (ch == '+' || ch == '-') {
                return scanAfterSign();
            } else if (JsonCharacters.isDigit(ch)) {
                return scanIntegerDigits();
            }
            return -1;
        }

        boolean isFloat() {
            return this.isFloat;
        }

        /**
         * Resets isFloat and position so state from the previous number never carries into this
         * one.
         */
        int scanNumber(int pos) {
            this.isFloat = false;
            this.position = pos;
            if (this.position >= this.length)
                return -1;

            char ch = this.input.charAt(this.position);
            if (ch == '-')
                return scanAfterMinus();
            else if (JsonCharacters.isDigit(ch))
                return scanNumberBody();
            return -1;
        }
    }
}
