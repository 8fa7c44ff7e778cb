/*
 * Wraps one CookieStorage and passes each call through to it, keeping no state of its own. parse
 * builds the storage from JSON and drops expired or rejected entries; toJson writes back only
 * entries not yet expired. getJar is package-private and returns that same storage, which is also
 * the OkHttp cookie jar.
 */
package app.http2;

import java.util.Date;
import java.util.List;

import app.json.JsonParseException;
import app.json.JsonTypeException;

/**
 * Holds stored cookies and converts them to and from JSON.
 */
public class CookieManager {
    private final CookieStorage jar;

    public CookieManager() {
        this(new CookieStorage());
    }

    private CookieManager(CookieStorage jar) {
        this.jar = jar;
    }

    public static CookieManager parse(String json)
        throws JsonParseException, JsonTypeException {
        CookieStorage jar = CookieStorage.load(json);
        return new CookieManager(jar);
    }

    public void save(StoredCookie cookie) {
        jar.put(cookie);
    }

    /**
     * Returns true only when at least one cookie was removed.
     */
    public boolean removeExpired(Date timestamp) {
        return jar.removeExpired(timestamp);
    }

    public boolean contains(CookieKey key) {
        return jar.contains(key);
    }

    public StoredCookie get(CookieKey key) {
        return jar.get(key);
    }

    public List getAll() {
        return jar.all();
    }

    CookieStorage getJar() {
        return jar;
    }

    public String toJson() {
        return jar.toJson();
    }
}
