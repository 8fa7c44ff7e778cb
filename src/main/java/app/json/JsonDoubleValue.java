/*
 * Holds a floating-point JSON value. It overrides no is or as accessor, so a parsed 1.5 reports
 * false from isLong and JsonObject.getLong returns its default.
 */
package app.json;

class JsonDoubleValue extends JsonValue {
    private final double value;

    JsonDoubleValue(double value_) {
        value = value_;
    }

    @Override
    void write(JsonWriter writer) {
        writer.doubleValue(value);
    }

    @Override
    public boolean equalsValue(JsonValue other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof JsonDoubleValue)) {
            return false;
        }
        final JsonDoubleValue val = (JsonDoubleValue)other;
        // Compared with ==, so 0.0 equals -0.0, and NaN matches only its own instance through the
        // identity check above.
        return value == val.value;
    }
}
