/*
 * Holds a string JSON value. The raw text is kept unescaped, and JsonWriter escapes it on output.
 */
package app.json;

class JsonStringValue extends JsonValue {
    private final String value;

    JsonStringValue(String value_) {
        value = value_;
    }

    @Override
    void write(JsonWriter writer) {
        writer.stringValue(value);
    }

    @Override
    public String asString() {
        return value;
    }

    @Override
    public boolean equalsValue(JsonValue other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof JsonStringValue)) {
            return false;
        }
        final JsonStringValue val = (JsonStringValue)other;
        // Compares contents with String.equals, so equal text from separate parses matches.
        return value.equals(val.value);
    }

    @Override
    public boolean isString() {
        return true;
    }
}
