package ui;

/**
 * Carries the content description of a drawn icon.
 */
public class ColorDialog {
    private final String description;

    public ColorDialog(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Returns the description as given, which is null if it was constructed with null.
        return description;
    }
}
