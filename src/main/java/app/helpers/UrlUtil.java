/*
 * Inspects URL strings for a file extension found in SearchEngine.ALLOWED_EXTENSIONS, and rewrites
 * a colon suffix that follows the last dot. isSupportedWebUrl combines an http or https scheme
 * check with the extension check.
 */
package app.helpers;

import app.util.SearchEngine;
import net.HostNames;

import java.util.Locale;

public abstract class UrlUtil {
    public static String getAllowedExtension(String url) {
        String extension = null;
        int extensionStart = -1;
        int extensionEnd = -1;
        int end = url.length();
        // Scan backwards for the last dot; a single ':' after it ends the extension.
        for (int i = end - 1; i >= 0; i--) {
            char ch = url.charAt(i);
            if (ch == '/') {
                break;
            }
            if (ch == '.') {
                extensionStart = i;
                break;
            }
            if (ch == ':') {
                if (extensionEnd >= 0) {
                    break;
                }
                extensionEnd = i;
            } else if (ch == '?') {
                break;
            }
        }
        // No dot was found before a '/', a '?' or a second ':', so "a.jpg?x=1" or "a/b" gives
        // null.
        if (extensionStart < 0) {
            return null;
        }
        if (extensionEnd < 0) {
            extensionEnd = end;
        }
        String tmp = url.substring(extensionStart, extensionEnd);
        tmp = tmp.toLowerCase(Locale.ENGLISH);
        for (String ext : SearchEngine.ALLOWED_EXTENSIONS) {
            if (tmp.equals(ext)) {
                extension = tmp;
                break;
            }
        }
        return extension;
    }

    /**
     * Moves a ":suffix" that follows the extension in front of it,
     * e.g. "b.jpg:large" becomes "b.large.jpg".
     */
    public static String rewriteHostPort(String url) {
        url = HostNames.normalize(url);

        int ind = url.lastIndexOf('.');
        // Everything from the last dot onward is examined, so only a ':' after that dot triggers
        // the rewrite.
        String mpart = url.substring(ind);

        int ind2 = mpart.lastIndexOf(':');
        if (ind2 < 0) {
            return url;
        }

        String port = mpart.substring(ind2 + 1);
        // The suffix text moves in front: the part before the last dot, then a dot, then the
        // suffix, then the extension without its suffix.
        url = url.substring(0, ind) + "." + port;
        url += mpart.substring(0, ind2);

        return url;
    }

    public static boolean isSupportedWebUrl(String url) {
        return (url.startsWith("http:") ||
                url.startsWith("https:")) &&
                UrlUtil.getAllowedExtension(url) != null;
    }
}
