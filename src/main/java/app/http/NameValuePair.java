package app.http;

/**
 * One name and value, as a header or a form field.
 */
public class NameValuePair {
    private final String name;
    /**
     * Protected and not final only so FormField can replace it; the name never changes.
     */
    protected String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
