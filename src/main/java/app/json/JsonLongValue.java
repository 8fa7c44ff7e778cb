/*
 * Holds an integer JSON value as a 64-bit long. JsonObject.putInt widens into it, and asLong and
 * isLong let the typed getters read it back.
 */
package app.json;

class JsonLongValue extends JsonValue {
    private final long value;

    JsonLongValue(long value_) {
        value = value_;
    }

    @Override
    void write(JsonWriter writer) {
        writer.longValue(value);
    }

    @Override
    public long asLong() {
        return value;
    }

    @Override
    public boolean equalsValue(JsonValue other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof JsonLongValue)) {
            return false;
        }
        final JsonLongValue val = (JsonLongValue)other;
        // Only another long value can match, so a double 1.0 never equals a long 1.
        return value == val.value;
    }

    @Override
    public boolean isLong() {
        return true;
    }
}
