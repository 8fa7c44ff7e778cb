package app.http;

/**
 * One field of a form, sent by FormEncoder as name=value.
 */
public class FormField extends NameValuePair {

    public FormField(String name, String value) {
        super(name, value);
    }

    /**
     * Unlike a plain pair, a form field's value can be replaced after creation.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
