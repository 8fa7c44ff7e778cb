/*
 * Base class of every JSON value node. Each typed accessor throws JsonTypeException by default and
 * each is query returns false. A subclass overrides the pair for the type it holds, so callers
 * check is before as, as JsonObject's getters do.
 */
package app.json;

public abstract class JsonValue {
    /**
     * Package-private, so only this package's node types can write themselves into a JsonWriter.
     */
    abstract void write(JsonWriter writer);

    public JsonArray asArray() throws JsonTypeException {
        throw new JsonTypeException();
    }

    public boolean asBoolean() throws JsonTypeException {
        throw new JsonTypeException();
    }

    public long asLong() throws JsonTypeException {
        throw new JsonTypeException();
    }

    public JsonObject asObject() throws JsonTypeException {
        throw new JsonTypeException();
    }

    public String asString() throws JsonTypeException {
        throw new JsonTypeException();
    }

    public abstract boolean equalsValue(JsonValue other);

    public boolean isArray() {
        return false;
    }

    public boolean isBoolean() {
        return false;
    }

    public boolean isLong() {
        return false;
    }

    public boolean isObject() {
        return false;
    }

    public boolean isString() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Any argument that is not a JsonValue, including null, is unequal. Otherwise the
        // subclass's equalsValue decides.
        if (!(o instanceof JsonValue)) {
            return false;
        }
        return equalsValue((JsonValue)o);
    }
}
