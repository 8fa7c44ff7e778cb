package app.json;

/**
 * Thrown when a JSON value is accessed as a type it does not hold.
 */
public class JsonTypeException extends JsonException {
    /**
     * Every type error carries the same message, with no key or type in it.
     */
    JsonTypeException() {
        super("Json: Value type error");
    }
}
