/*
 * Wraps a JsonArray as a JsonValue so that arrays can sit inside objects and other arrays. Writing
 * and equality both pass straight through to the wrapped array.
 */
package app.json;

class JsonArrayValue extends JsonValue {
    private final JsonArray array;

    JsonArrayValue(JsonArray array_) {
        array = array_;
    }

    @Override
    void write(JsonWriter writer) {
        array.write(writer);
    }

    @Override
    public JsonArray asArray() {
        return array;
    }

    @Override
    public boolean equalsValue(JsonValue other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof JsonArrayValue)) {
            return false;
        }
        final JsonArrayValue val = (JsonArrayValue)other;
        // Equality compares the arrays' element lists, so two wrappers around distinct arrays
        // holding equal elements in the same order are equal.
        return array.equalsArray(val.array);
    }

    @Override
    public boolean isArray() {
        return true;
    }
}
