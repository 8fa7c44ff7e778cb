/*
 * Decides whether a thread or URL is blocked. A null thread counts as not blocked, and
 * isBlockedUrl returns false for every URL.
 */
package util;

import com.gmail.aosoan.download.sure.RemoteFile;

import java.net.URL;

public abstract class UrlFilter {
    public static boolean isBlockedThread(RemoteFile thread) {
        if (thread == null) {
            return false;
        }
        URL url = thread.getUrl();
        return UrlFilter.isBlockedUrl(url);
    }

    public static boolean isBlockedUrl(URL url) {
        return false;
    }
}
