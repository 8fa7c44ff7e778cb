package encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Form encoding of a string in the given charset.
 */
public abstract class UrlEncoder {
    public static String encode(String s, String charset) throws UnsupportedEncodingException {
        // Spaces become '+'; an unknown charset name throws UnsupportedEncodingException.
        return URLEncoder.encode(s, charset);
    }
}
