package app.json;

/**
 * Base class of exceptions relating JSON.
 */
public abstract class JsonException extends Exception {
    /**
     * Checked exceptions, so callers have to handle type and parse failures.
     */
    JsonException(String desc) {
        super(desc);
    }
}
