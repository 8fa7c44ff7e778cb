package app.json;

/**
 * Thrown when JSON text cannot be parsed.
 */
public class JsonParseException extends JsonException {
    /**
     * Package-private, so only code in this package can create one.
     */
    JsonParseException(String desc) {
        super(desc);
    }
}
