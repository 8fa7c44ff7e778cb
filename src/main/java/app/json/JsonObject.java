package app.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON Object.
 * The object holds string - JsonValue pairs.
 */
public class JsonObject implements JsonWritable {
    /**
     * LinkedHashMap keeps keys in insertion order for output; putting an existing key replaces its
     * value but keeps its original position.
     */
    private final LinkedHashMap<String, JsonValue> entries = new LinkedHashMap<String, JsonValue>();

    /**
     * Write this JSON object to the writer.
     * @param writer writer that writes JSON object.
     */
    @Override
        public void write(JsonWriter writer) {
        writer.beginObject();
        for (Map.Entry<String, JsonValue> e: entries.entrySet()) {
            // Each value is written right after its name; the value writers skip the comma inside
            // objects.
            writer.name(e.getKey());
            e.getValue().write(writer);
        }
        writer.endObject();
    }

    /**
     * Return true if this object is equal to object {@code other}.
     */
    public boolean equalsObject(JsonObject other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Map equality ignores key order, so objects with the same entries in different order are
        // equal.
        return entries.equals(other.entries);
    }

    /**
     * Return a JSON value corresponding to the given field name.
     * If the field name is not registered on this object, null is returned.
     * @param key JSON Object field name.
     */
    public JsonValue getValue(String key) {
        // Returns null both for a missing key and for a key stored with a null value through
        // putValue.
        return entries.get(key);
    }

    /**
     * Return a JSON array corresponding to the given field name.
     * If the field name is not registered on this object or does not hold an array, null is returned.
     * @param key JSON Object field name.
     */
    public JsonArray getArray(String key) {
        final JsonValue value = getValue(key);
        if (value == null) {
            return null;
        }
        if (value.isArray()) {
            try {
                return value.asArray();
            } catch (JsonTypeException e) {
                // isArray was checked first, so reaching this means a subclass breaks the is/as
                // contract.
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /**
     * Return a boolean value corresponding to the given field name.
     * If the field does not exist or is not a boolean, {@code def} is returned.
     * @param key JSON Object field name.
     * @param def default value.
     */
    public boolean getBoolean(String key, boolean def) {
        final JsonValue value = getValue(key);
        if (value == null) {
            return def;
        }
        if (value.isBoolean()) {
            try {
                return value.asBoolean();
            } catch (JsonTypeException e) {
                throw new IllegalStateException(e);
            }
        } else {
            return def;
        }
    }

    /**
     * Return true if this object is equal to object {@code obj}.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof JsonObject)) {
            return false;
        }
        return equalsObject((JsonObject)obj);
    }

    /**
     * Returns def if the key is missing or the value is not a long; a double such as 1.0 counts as
     * not a long and also gives def.
     */
    public long getLong(String key, long def) {
        final JsonValue value = getValue(key);
        if (value == null) {
            return def;
        }
        if (value.isLong()) {
            try {
                return value.asLong();
            } catch (JsonTypeException e) {
                throw new IllegalStateException(e);
            }
        } else {
            return def;
        }
    }

    /**
     * Return JsonObject corresponding to the given field name.
     * If the field name is not registered on this object or does not hold an object, null is returned.
     * @param key JSON Object field name.
     */
    public JsonObject getObject(String key) {
        final JsonValue value = getValue(key);
        if (value == null) {
            return null;
        }
        if (value.isObject()) {
            try {
                return value.asObject();
            } catch (JsonTypeException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /**
     * Return a string value corresponding to the given field name.
     * If the field name is not registered on this object or does not hold a string, {@code def} is returned.
     * @param key JSON Object field name.
     * @param def default value.
     */
    public String getString(String key, String def) {
        final JsonValue value = getValue(key);
        if (value == null) {
            return def;
        }
        if (value.isString()) {
            try {
                return value.asString();
            } catch (JsonTypeException e) {
                throw new IllegalStateException(e);
            }
        }
        return def;
    }

    /**
     * Returns a copy, so changing the list does not change this object.
     */
    public List<String> keys() {
        return new ArrayList<String>(entries.keySet());
    }

    /**
     * Set name-value pair to the JSON object.
     * @param key JSON Object field name.
     * @param value number value.
     */
    public void putInt(String key, int value) {
        // int widens to long with no loss, so a value put with putInt reads back through getLong.
        putLong(key, value);
    }

    public void putLong(String key, long value) {
        entries.put(key, new JsonLongValue(value));
    }

    public void putString(String key, String value) {
        entries.put(key, new JsonStringValue(value));
    }

    public void putArray(String key, JsonArray value) {
        entries.put(key, new JsonArrayValue(value));
    }

    public void putObject(String key, JsonObject value) {
        entries.put(key, new JsonObjectValue(value));
    }

    public void putValue(String key, JsonValue value) {
        entries.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        // Uses the shared TRUE_VALUE and FALSE_VALUE instances.
        entries.put(key, JsonBooleanValue.of(value));
    }

    /**
     * A new writer is used for each call, so calls do not share output.
     */
    public String toJsonString() {
        final JsonWriter writer = new JsonWriter();
        write(writer);
        return writer.getJson();
    }
}
