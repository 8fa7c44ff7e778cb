package net;

/**
 * Turns URLs into names usable on the file system.
 */
public abstract class HostNames {
    /**
     * Returns the last path segment of url, e.g. "http://host/a/b.jpg:large" gives
     * "b.jpg:large"; a url with no '/' is returned as it is.
     */
    public static String normalize(String url) {
        // lastIndexOf gives -1 when there is no '/', so +1 keeps the whole string.
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
