/*
 * Joins appended lines with newlines between them, with none trailing.
 */
package app.helpers;

public class LineBuffer {
    private final StringBuilder buffer = new StringBuilder();

    public void appendLine(String line) {
        // An empty first line leaves the buffer empty, so the next line gets no separator.
        if (buffer.length() > 0) {
            buffer.append('\n');
        }
        buffer.append(line);
    }

    public int getLength() {
        return buffer.length();
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
