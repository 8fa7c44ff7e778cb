/*
 * Recursive-descent parser that turns JSON text into a tree of JsonValue nodes. A JsonTokenizer
 * fills one reused JsonToken. parse reads the first token and dispatches to parseObject or
 * parseArray, which loop over members through parseMember and parseValue and recurse for nested
 * containers. Each function reads its next token itself, so the shared token always holds the last
 * token consumed, and callers inspect it after a null return. An unexpected token raises
 * JsonParseException.
 */
package app.json;

/**
 * JSON parser.
 * Token types: 1 '{', 2 '}', 3 '[', 4 ']', 5 ':', 6 ',', 7 string, 8 long, 9 double,
 * 10 boolean, 11 null.
 */
public abstract class JsonParser {
    /**
     * Parse string value as JSON.
     * @return JSON value. It wraps a JSON object or a JSON array.
     * @throws JsonParseException If parse of {@code value} is failed.
     */
    public static JsonValue parse(String value) throws JsonParseException {
        final JsonTokenizer tok = new JsonTokenizer(value);
        final JsonToken token = new JsonToken();
        tok.nextToken(token);
        // Only a container may be the top-level value, so text that starts with a string or
        // number, such as 42, is rejected.
        if (token.getTokenType() == 1) {
            // JSON object.
            return parseObject(tok, token);
        } else if (token.getTokenType() == 3) {
            // JSON Array.
            return parseArray(tok, token);
        } else {
            throw new JsonParseException("Json: Syntax error");
        }
    }

    /**
     * Holds the key and value of one parsed object member, carried from parseMember back to
     * parseObject.
     */
    private static class MemberPair {
        final String key;
        final JsonValue value;

        MemberPair(String k, JsonValue v) {
            key = k;
            value = v;
        }
    }

    private static JsonObjectValue parseObject(JsonTokenizer tok, JsonToken token)
        throws JsonParseException {
        final JsonObject ret = new JsonObject();
        do {
            final MemberPair pair = parseMember(tok, token);
            // A null pair means the token just read was not a string. If that token is '}', as in
            // {}, the object is complete.
            if (pair == null) {
                if (token.getTokenType() == 2) {
                    return new JsonObjectValue(ret);
                } else {
                    throw new JsonParseException("Json: Syntax error");
                }
            }

            // A repeated key overwrites the earlier value: {"a":1,"a":2} yields a=2, kept at the
            // first key's position.
            ret.putValue(pair.key, pair.value);
            // After a member, only '}' ending the object or ',' announcing another member may
            // follow.
            tok.nextToken(token);
            if (token.getTokenType() == 2) {
                break;
            } else if (token.getTokenType() == 6) {
                // Next member.
            } else {
                throw new JsonParseException("Json: Syntax error");
            }
        } while (true);
        return new JsonObjectValue(ret);
    }

    private static JsonArrayValue parseArray(JsonTokenizer tok, JsonToken token)
        throws JsonParseException {
        final JsonArray ret = new JsonArray();
        do {
            final JsonValue value = parseValue(tok, token);
            // parseValue returned null because the token starts no value. If that token is ']', as
            // in [], the array is empty.
            if (value == null) {
                if (token.getTokenType() == 4) {
                    return new JsonArrayValue(ret);
                } else {
                    throw new JsonParseException("Json: Syntax error");
                }
            }

            ret.addValue(value);
            tok.nextToken(token);
            if (token.getTokenType() == 4) {
                break;
            } else if (token.getTokenType() == 6) {
                // Next member.
            } else {
                throw new JsonParseException("Json: Syntax error");
            }
        } while (true);
        return new JsonArrayValue(ret);
    }

    private static MemberPair parseMember(JsonTokenizer tok, JsonToken token)
        throws JsonParseException {
        tok.nextToken(token);
        // Returns null instead of throwing, which lets parseObject accept a closing brace where a
        // key would go.
        if (token.getTokenType() != 7) {
            return null;
        }
        // The key is read before the next nextToken call, which overwrites the shared token.
        final String key = token.getStringValue();
        tok.nextToken(token);
        if (token.getTokenType() != 5) {
            throw new JsonParseException("Json: Syntax error");
        }

        // A colon must be followed by a value, so {"a":} fails here.
        final JsonValue value = parseValue(tok, token);
        if (value == null) {
            throw new JsonParseException("Json: Syntax error");
        }
        return new MemberPair(key, value);
    }

    private static JsonValue parseValue(JsonTokenizer tok, JsonToken token)
        throws JsonParseException {
        tok.nextToken(token);
        switch (token.getTokenType()) {
        // Container tokens recurse into the container parsers, which consume everything through
        // the matching closing token.
        case 1:
            return parseObject(tok, token);
        case 3:
            return parseArray(tok, token);
        case 7:
            return new JsonStringValue(token.getStringValue());
        case 8:
            return new JsonLongValue(token.getLongValue());
        case 9:
            return new JsonDoubleValue(token.getDoubleValue());
        case 10:
            return JsonBooleanValue.of(token.getBooleanValue());
        case 11:
            return JsonNullValue.getInstance();
        // Punctuation tokens start no value. The caller decides whether that means an empty
        // container or an error.
        default:
            return null;
        }
    }
}
