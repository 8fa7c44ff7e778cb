/*
 * Pulls the charset token out of a header value such as a Content-Type.
 */
package app.http;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HttpCharsets {
    public static String extractCharset(String value) {
        if (value == null) {
            return null;
        }
        // This matches lower-case "charset", optional spaces around "=", then a run of letters,
        // digits and _:-.(); for example "text/html; charset = UTF-8" yields "UTF-8", while a
        // quoted value yields null.
        Pattern p = Pattern.compile("charset[ ]*=[ ]*([A-Za-z0-9_:\\-\\.\\(\\)]+)");
        Matcher m = p.matcher(value);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }
}
