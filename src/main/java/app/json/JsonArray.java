package app.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Json Array.
 */
public class JsonArray implements Iterable<JsonValue>, JsonWritable {
    /**
     * Insertion order is kept, so write and iteration follow the order in which values were added.
     */
    private final List<JsonValue> values = new ArrayList<JsonValue>();

    @Override
    public void write(JsonWriter writer) {
        writer.beginArray();
        for (JsonValue value: values) {
            value.write(writer);
        }
        writer.endArray();
    }

    /**
     * Append string {@code value} to the end of this array.
     */
    public void addString(String value) {
        values.add(new JsonStringValue(value));
    }

    /**
     * Append JSON object {@code value} to the end of this array.
     */
    public void addObject(JsonObject value) {
        values.add(new JsonObjectValue(value));
    }

    /**
     * Append JSON value {@code value} to the end of this array.
     */
    public void addValue(JsonValue value) {
        values.add(value);
    }

    /**
     * Return true if this array is equal to the array {@code other}.
     */
    public boolean equalsArray(JsonArray other) {
        // Element lists are compared in order, so the same values in a different order are not
        // equal.
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return values.equals(other.values);
    }

    /**
     * Return true if this array is equal to the array {@code obj}.
     */
    @Override
    public boolean equals(Object obj) {
        // This also returns false for null, since instanceof is false for null.
        if (!(obj instanceof JsonArray)) {
            return false;
        }
        return equalsArray((JsonArray)obj);
    }

    /**
     * Return the JSON value with the given index in this array.
     * @param index 0-based index.
     */
    public JsonValue getValue(int index) {
        // Throws IndexOutOfBoundsException when index is negative or at least size().
        return values.get(index);
    }

    /**
     * Return a JSON object with the given index.
     * @param index 0-based index.
     */
    public JsonObject getObject(int index) {
        // Returns null for a value that is not an object, so null means either a wrong type or a
        // stored null object.
        final JsonValue value = getValue(index);
        if (value.isObject()) {
            try {
                return value.asObject();
            } catch (JsonTypeException e) {
                // isObject was just checked, so a type error here means a subclass breaks the
                // is/as contract.
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /**
     * Return a JSON string with the given index.
     * @param index 0-based index.
     * @param def This value will be returned if the specified index does not hold a string.
     */
    public String getString(int index, String def) {
        final JsonValue value = getValue(index);
        // A JSON null or a number at this index gives def, not an exception.
        if (value.isString()) {
            try {
                return value.asString();
            } catch (JsonTypeException e) {
                throw new IllegalStateException(e);
            }
        }
        return def;
    }

    @Override
    public Iterator<JsonValue> iterator() {
        return values.iterator();
    }

    /**
     * Return number of values held by this array.
     */
    public int size() {
        return values.size();
    }
}
