/*
 * Represents a boolean JSON value using one of two shared instances, so parsing or putting many
 * booleans creates no new objects.
 */
package app.json;

class JsonBooleanValue extends JsonValue {
    /**
     * Both instances are created once at class load. The private constructor keeps any other
     * instance from being made, so of() is the only source.
     */
    private static final JsonBooleanValue FALSE_VALUE = new JsonBooleanValue(false);
    private static final JsonBooleanValue TRUE_VALUE = new JsonBooleanValue(true);

    private final boolean value;

    private JsonBooleanValue(boolean value_) {
        value = value_;
    }

    static JsonBooleanValue of(boolean value_) {
        return (value_) ? TRUE_VALUE : FALSE_VALUE;
    }

    @Override
    void write(JsonWriter writer) {
        writer.booleanValue(value);
    }

    @Override
    public boolean asBoolean() {
        return value;
    }

    @Override
    public boolean equalsValue(JsonValue other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof JsonBooleanValue)) {
            return false;
        }
        final JsonBooleanValue val = (JsonBooleanValue) other;
        // Compares the stored flags rather than identity, though only the two shared instances can
        // exist.
        return value == val.value;
    }

    @Override
    public boolean isBoolean() {
        return true;
    }
}
