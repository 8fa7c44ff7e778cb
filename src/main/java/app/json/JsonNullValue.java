/*
 * Represents JSON null as a single shared instance.
 */
package app.json;

class JsonNullValue extends JsonValue {
    private static final JsonNullValue INSTANCE = new JsonNullValue();

    private JsonNullValue() {
    }

    static JsonNullValue getInstance() {
        return INSTANCE;
    }

    @Override
    void write(JsonWriter writer) {
        writer.nullValue();
    }

    @Override
    public boolean equalsValue(JsonValue other) {
        // Identity is enough because getInstance is the only way to obtain an instance.
        return other == this;
    }
}
