/*
 * Holds one lazily created, process-wide CookieManager for the session; clear drops it, and the
 * next getCookies call starts an empty one.
 */
package com.gmail.aosoan.forum.post;

import app.http2.CookieManager;

public abstract class SessionCookies {

    private static CookieManager cookies;

    public static void clear() {
        cookies = null;
    }

    static CookieManager getCookies() {
        if (cookies == null) {
            cookies = new CookieManager();
        }
        return cookies;
    }
}
