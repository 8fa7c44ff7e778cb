/*
 * Builds JSON text step by step in a StringBuilder through begin, end, name and value calls. A
 * stack of scopes tracks each open array or object and how many items it holds, and that count
 * decides where commas go. In arrays, values and nested containers add a comma once an item
 * exists. In objects, name() writes the comma and the value that follows writes none. Ending a
 * container pops its scope and counts it as one item of the parent. Callers must match every begin
 * with an end and write values only inside an open scope.
 */
package app.json;

import util.CharUtils;
import java.util.Stack;

/**
 * JSON writer that writes JSON directly into string.
 */
public class JsonWriter {
    /**
     * Object scopes place separators before names, and array scopes place them before values.
     */
    private enum ScopeType {
        OBJECT,
        ARRAY,
    }

    /**
     * count is the number of items already written in this scope, so zero means no comma is needed
     * yet.
     */
    private static class Scope {
        final ScopeType type;
        int count;

        Scope(ScopeType t) {
            type = t;
            count = 0;
        }
    }

    /**
     * Top of the scope stack, or null before the first begin and after the outermost end.
     */
    private Scope currentScope;
    private final StringBuilder buffer = new StringBuilder();
    private final Stack<Scope> scopes = new Stack<Scope>();
    /**
     * Scratch builders that escape reuses on every call, so one writer must not run escape from
     * several threads at once.
     */
    private final StringBuilder outBuffer = new StringBuilder();
    private final StringBuilder escapeBuffer = new StringBuilder();

    /**
     * The name is escaped the same way as string values.
     */
    private void writeName(String name) {
        buffer.append('\"');
        buffer.append(escape(name));
        buffer.append('\"');
        // The trailing colon lets the value call that follows append directly.
        buffer.append(':');
    }

    private void writeLongEntry(String name, long value) {
        writeName(name);
        writeLong(value);
    }

    private void writeStringEntry(String name, String value) {
        writeName(name);
        writeString(value);
    }

    private void writeBooleanEntry(String name, boolean value) {
        writeName(name);
        writeBoolean(value);
    }

    private void writeNull() {
        buffer.append(nullLiteral());
    }

    private void writeDouble(double value) {
        // Uses Java's decimal form of the double, so 0.5 becomes 0.5 and 1e10 becomes 1.0E10.
        buffer.append(value);
    }

    private void writeLong(long value) {
        buffer.append(value);
    }

    private void writeString(String value) {
        buffer.append('\"');
        buffer.append(escape(value));
        buffer.append('\"');
    }

    private void writeBoolean(boolean value) {
        buffer.append(booleanToString(value));
    }

    private static String booleanToString(boolean value) {
        return value ? "true" : "false";
    }

    private void writeComma() {
        // A count above zero means an earlier item in this scope needs separating from the next
        // one.
        if (currentScope.count > 0) {
            buffer.append(',');
        }
    }

    private static String nullLiteral() {
        return "null";
    }

    public JsonWriter booleanValue(boolean value) {
        // In an object the comma was already written before the name, so a value after a name
        // writes none.
        if (currentScope.type == ScopeType.ARRAY) {
            writeComma();
        }
        writeBoolean(value);
        // A value completes one item, so the next name or element will need a comma.
        currentScope.count++;
        return this;
    }

    public JsonWriter nullValue() {
        if (currentScope.type == ScopeType.ARRAY) {
            writeComma();
        }
        writeNull();
        currentScope.count++;
        return this;
    }

    public JsonWriter beginArray() {
        // currentScope is null at top level, where no separator is needed. A container opened
        // after name() in an object needs none either.
        if (currentScope != null && currentScope.type == ScopeType.ARRAY) {
            writeComma();
        }
        final Scope scope = new Scope(ScopeType.ARRAY);
        scopes.push(scope);
        currentScope = scope;
        buffer.append('[');
        return this;
    }

    public JsonWriter beginObject() {
        if (currentScope != null && currentScope.type == ScopeType.ARRAY) {
            writeComma();
        }
        final Scope scope = new Scope(ScopeType.OBJECT);
        scopes.push(scope);
        currentScope = scope;
        buffer.append('{');
        return this;
    }

    public JsonWriter endArray() {
        buffer.append(']');
        scopes.pop();
        // The finished container counts as one item of its parent. Example: beginObject, name a,
        // beginArray, longValue 1, longValue 2, endArray, name b, booleanValue true, endObject
        // yields {"a":[1,2],"b":true}.
        if (scopes.size() > 0) {
            currentScope = scopes.peek();
            currentScope.count++;
        } else {
            currentScope = null;
        }
        return this;
    }

    public JsonWriter endObject() {
        buffer.append('}');
        scopes.pop();
        if (scopes.size() > 0) {
            currentScope = scopes.peek();
            currentScope.count++;
        } else {
            currentScope = null;
        }
        return this;
    }

    /**
     * Escape JSON string.
     * @param str JSON string value.
     */
    String escape(String str) {
        final int len = str.length();
        // An empty string returns at once. A string needing no escapes is also returned as is,
        // without a copy.
        if (len == 0) {
            return str;
        }
        final StringBuilder out = this.outBuffer;
        out.setLength(0);
        final StringBuilder strBuff = this.escapeBuffer;
        strBuff.setLength(0);
        // startIndex marks the first character not yet copied to out, and endIndex is the
        // character being examined.
        int startIndex = 0;
        int endIndex = 0;
        do {
            final char c = str.charAt(endIndex);
            // Each case puts into strBuff the text that follows a backslash. An empty strBuff
            // means the character is copied unchanged.
            switch (c) {
            case '\"':
            case '\\': // fall through
                strBuff.append(c);
                break;
            case '\b':
                strBuff.append('b');
                break;
            case '\f':
                strBuff.append('f');
                break;
            case '\n':
                strBuff.append('n');
                break;
            case '\r':
                strBuff.append('r');
                break;
            case '\t':
                strBuff.append('t');
                break;
            default:
                // Characters that CharUtils selects are written as a backslash, u, and four
                // uppercase hex digits of the char value.
                if (CharUtils.needsUnicodeEscape(c)) {
                    strBuff.append('u');
                    String hexStr = String.format("%04X", (int) c);
                    strBuff.append(hexStr);
                } else {
                    // Trace for a</b: at '<' the '/' goes into strBuff and endIndex moves onto it.
                    // Then a< is copied, followed by a backslash and '/', giving a<\/b, so the
                    // output never contains </.
                    if (c == '<' && endIndex + 1 < len) {
                        final char c1 = str.charAt(endIndex + 1);
                        if (c1 == '/') {
                            // Escape '</' as '<\/'.
                            strBuff.append(c1);
                            ++endIndex;
                        }
                    }
                }
                break;
            }
            // Unescaped characters stay in place and are later copied together as one run.
            if (strBuff.length() == 0) {
                endIndex++;
                continue;
            }
            // Copies the pending run before the escape, then resumes after the escaped character.
            if (startIndex < endIndex) {
                out.append(str, startIndex, endIndex);
            }
            out.append('\\');
            out.append(strBuff.toString());
            strBuff.setLength(0);
            startIndex = endIndex + 1;
            ++endIndex;
        } while (endIndex < len);
        // No escape happened, so the original string is returned unchanged.
        if (startIndex == 0) {
            return str;
        }
        if (startIndex < endIndex) {
            out.append(str, startIndex, endIndex);
        }
        final String result = out.toString();
        out.setLength(0);
        // Shrinks the reused buffer after an unusually long string so the writer does not keep a
        // large backing array.
        if (out.capacity() > 4096) {
            out.trimToSize();
        }
        return result;
    }

    /**
     * Writes the comma and key but leaves count alone. The value call that follows increments it,
     * so each name must be followed by exactly one value or container.
     */
    public JsonWriter name(String name) {
        writeComma();
        writeName(name);
        return this;
    }

    /**
     * Writes name and value together and counts them as one item, the same as name() followed by a
     * value call.
     */
    public JsonWriter longField(String name, long value) {
        writeComma();
        writeLongEntry(name, value);
        currentScope.count++;
        return this;
    }

    public JsonWriter stringField(String name, String value) {
        writeComma();
        writeStringEntry(name, value);
        currentScope.count++;
        return this;
    }

    public JsonWriter booleanField(String name, boolean value) {
        writeComma();
        writeBooleanEntry(name, value);
        currentScope.count++;
        return this;
    }

    @Override
    public String toString() {
        return getJson();
    }

    public String getJson() {
        // Returns the text written so far as a new String, and writing can continue afterwards.
        return buffer.toString();
    }

    public JsonWriter doubleValue(double value) {
        if (currentScope.type == ScopeType.ARRAY) {
            writeComma();
        }
        writeDouble(value);
        currentScope.count++;
        return this;
    }

    public JsonWriter longValue(long value) {
        if (currentScope.type == ScopeType.ARRAY) {
            writeComma();
        }
        writeLong(value);
        currentScope.count++;
        return this;
    }

    public JsonWriter stringValue(String value) {
        if (currentScope.type == ScopeType.ARRAY) {
            writeComma();
        }
        writeString(value);
        currentScope.count++;
        return this;
    }

    public JsonWriter write(JsonWritable value) {
        value.write(this);
        return this;
    }
}
