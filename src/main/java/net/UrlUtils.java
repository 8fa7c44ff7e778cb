package net;

import java.net.URL;

/**
 * URL helpers.
 */
public abstract class UrlUtils {

    /**
     * Compares the string forms, so no host is looked up as URL.equals would do. Two nulls are the
     * same URL.
     */
    public static boolean isSameUrl(URL url1, URL url2) {
        // Covers two nulls and the same object.
        if (url1 == url2) {
            return true;
        }
        if (url1 == null || url2 == null) {
            return false;
        }
        // Any textual difference, such as letter case in the host, counts as different.
        return url1.toString().equals(url2.toString());
    }
}
