package app.json;

/**
 * Any JSON data can implement this interface.
 */
public interface JsonWritable {
    /**
     * Write this JSON data into the given JsonWriter.
     *
     * @param writer json data will be written into this writer.
     */
    void write(JsonWriter writer);
}
