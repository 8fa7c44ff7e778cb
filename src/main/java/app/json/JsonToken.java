/*
 * Holds one token produced by the tokenizer: an int type code plus value slots for a string, an
 * integer, a float or a boolean. Each typed setter also sets the matching type code, while
 * setTokenType serves punctuation and null. One instance is reused across reads, and reset clears
 * every field before each token.
 */
package app.json;

class JsonToken {

    static final int BEGIN_OBJECT = 1;
    static final int END_OBJECT = 2;
    static final int BEGIN_ARRAY = 3;
    static final int END_ARRAY = 4;
    static final int SEP_COLON = 5;
    static final int SEP_COMMA = 6;
    static final int STRING = 7;
    static final int NUMBER_INT = 8;
    static final int NUMBER_FLOAT = 9;
    static final int BOOLEAN = 10;
    static final int NULL = 11;

    /**
     * Zero matches none of the constants; it stays zero when the tokenizer reaches the end of
     * input without producing a token.
     */
    private int tokenType = 0;
    private String stringValue;
    private long longValue;
    private double doubleValue;
    private boolean booleanValue;

    void reset() {
        this.tokenType = 0;
        this.stringValue = null;
        this.longValue = 0L;
        this.doubleValue = 0.0;
        this.booleanValue = false;
    }

    boolean getBooleanValue() {
        return this.booleanValue;
    }

    double getDoubleValue() {
        return this.doubleValue;
    }

    long getLongValue() {
        return this.longValue;
    }

    String getStringValue() {
        return this.stringValue;
    }

    /**
     * Only the type changes here, so the value fields keep what reset left in them.
     */
    void setTokenType(int type) {
        this.tokenType = type;
    }

    void setBooleanValue(boolean v) {
        this.tokenType = JsonToken.BOOLEAN;
        this.booleanValue = v;
    }

    void setDoubleValue(double v) {
        this.tokenType = JsonToken.NUMBER_FLOAT;
        this.doubleValue = v;
    }

    void setLongValue(long v) {
        this.tokenType = JsonToken.NUMBER_INT;
        this.longValue = v;
    }

    void setStringValue(String v) {
        this.tokenType = JsonToken.STRING;
        this.stringValue = v;
    }

    int getTokenType() {
        return this.tokenType;
    }
}
