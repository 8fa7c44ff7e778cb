/*
 * Keeps cookies in a map keyed by name, domain and path, and serves as OkHttp's CookieJar:
 * responses add or replace entries, and requests get the unexpired cookies that match the URL.
 * Expired cookies are dropped lazily, on load, during each request lookup and by removeExpired,
 * and are skipped when writing JSON. Every instance method that touches the map is synchronized on
 * the storage, while load fills a fresh instance before anyone else can see it.
 */
package app.http2;

import app.util.ArrayListFactory;
import app.util.DefaultChecks;
import app.util.HashMapFactory;

import app.json.JsonObject;
import app.json.JsonParseException;
import app.json.JsonParser;
import app.json.JsonTypeException;
import app.json.JsonValue;
import app.json.JsonWriter;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class CookieStorage implements CookieJar {
    /**
     * Maps CookieKey to StoredCookie; a second cookie with the same key replaces the first.
     */
    private final Map cookies;

    CookieStorage() {
        this.cookies = HashMapFactory.newHashMap();
    }

    public static CookieStorage load(String json)
        throws JsonParseException, JsonTypeException {
        CookieStorage jar = new CookieStorage();
        // One timestamp taken before parsing is used for every entry, so all of them are judged
        // against the same instant.
        Date timestamp = new Date();
        long tsMs = timestamp.getTime();
        JsonValue root = JsonParser.parse(json);
        // A root that is not an array, or elements that are not objects, are skipped without an
        // error, which gives an empty or partial storage.
        if (root.isArray()) {
            for (JsonValue value : (Iterable<JsonValue>) root.asArray()) {
                if (value.isObject()) {
                    JsonObject object = value.asObject();
                    StoredCookie stored = StoredCookie.fromJson(object);
                    // An entry is skipped if it has expired or if DefaultChecks.isRejected returns
                    // true for its name, domain or path.
                    if (stored.isExpired(tsMs)
                        || DefaultChecks.isRejected(stored.cookie.name())
                        || DefaultChecks.isRejected(stored.cookie.domain())
                        || DefaultChecks.isRejected(stored.cookie.path())) {
                        continue;
                    }
                    CookieKey key = stored.getKey();
                    // A later entry with the same key overwrites an earlier one.
                    jar.cookies.put(key, stored);
                }
            }
        }
        return jar;
    }

    @Override
    public synchronized List loadForRequest(HttpUrl url) {
        List matched = ArrayListFactory.newArrayList();
        List expired = ArrayListFactory.newArrayList();
        Date timestamp = new Date();
        long tsMs = timestamp.getTime();
        // Expired entries are only collected here and removed after the loop, because removing
        // through the map while iterating its values view would break the iteration.
        for (Iterator iter = cookies.values().iterator(); iter.hasNext();) {
            StoredCookie stored = (StoredCookie) iter.next();
            if (stored.isExpired(tsMs)) {
                expired.add(stored);
                continue;
            }
            // Cookie.matches compares the URL's host, path and scheme with the cookie's domain,
            // path and secure flag.
            if (stored.cookie.matches(url)) {
                matched.add(stored.cookie);
            }
        }
        for (Iterator iter = expired.iterator(); iter.hasNext();) {
            StoredCookie stored = (StoredCookie) iter.next();
            CookieKey key = stored.getKey();
            cookies.remove(key);
        }
        return matched;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List cookies) {
        Date timestamp = new Date();
        long tsMs = timestamp.getTime();
        for (Iterator iter = cookies.iterator(); iter.hasNext();) {
            Cookie cookie = (Cookie) iter.next();
            StoredCookie stored = new StoredCookie(cookie);
            // A cookie that arrives already expired deletes any stored cookie with the same key;
            // this is how a server removes a cookie, for example by sending an expiry in the past.
            if (stored.isExpired(tsMs)) {
                CookieKey key = stored.getKey();
                this.cookies.remove(key);
                continue;
            }
            CookieKey key = stored.getKey();
            this.cookies.put(key, stored);
        }
    }

    synchronized void put(StoredCookie cookie) {
        CookieKey key = cookie.getKey();
        this.cookies.put(key, cookie);
    }

    synchronized boolean removeExpired(Date timestamp) {
        long tsMs = timestamp.getTime();
        List expired = ArrayListFactory.newArrayList();
        // The same two-pass pattern as loadForRequest: collect the keys first, then remove them.
        for (Iterator iter = cookies.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (((StoredCookie) entry.getValue()).isExpired(tsMs)) {
                CookieKey key = (CookieKey) entry.getKey();
                expired.add(key);
            }
        }
        Iterator iter = expired.iterator();
        while (iter.hasNext()) {
            CookieKey key = (CookieKey) iter.next();
            cookies.remove(key);
        }
        // True when at least one entry was removed, so callers can tell whether the stored set
        // changed.
        return expired.size() > 0;
    }

    synchronized boolean contains(CookieKey key) {
        // Calls get while already holding the lock, which works because Java monitors are
        // reentrant.
        return get(key) != null;
    }

    synchronized StoredCookie get(CookieKey key) {
        return (StoredCookie) cookies.get(key);
    }

    synchronized List all() {
        // A new list, so callers can iterate it without holding the lock while the storage
        // changes.
        return new ArrayList(cookies.values());
    }

    public synchronized String toJson() {
        JsonWriter writer = new JsonWriter();
        writer.beginArray();
        Date timestamp = new Date();
        long tsMs = timestamp.getTime();
        for (Iterator iter = cookies.values().iterator(); iter.hasNext();) {
            StoredCookie stored = (StoredCookie) iter.next();
            // Expired entries stay in the map but are not written, so saved JSON never contains
            // them.
            if (stored.isExpired(tsMs)) {
                continue;
            }
            writer.write(stored);
        }
        writer.endArray();
        return writer.getJson();
    }
}
