/*
 * Wraps a JsonObject as a JsonValue so that objects can nest in arrays and other objects. Writing
 * delegates to the object's own write.
 */
package app.json;

class JsonObjectValue extends JsonValue {
    private final JsonObject value;

    JsonObjectValue(JsonObject value_) {
        value = value_;
    }

    @Override
    void write(JsonWriter writer) {
        value.write(writer);
    }

    @Override
    public JsonObject asObject() {
        return value;
    }

    @Override
    public boolean equalsValue(JsonValue other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof JsonObjectValue)) {
            return false;
        }
        final JsonObjectValue val = (JsonObjectValue)other;
        // Compares the objects' entry maps, and LinkedHashMap equality ignores insertion order, so
        // field order does not affect the result.
        return value.equalsObject(val.value);
    }

    @Override
    public boolean isObject() {
        return true;
    }
}
