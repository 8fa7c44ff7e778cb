/*
 * Pairs an OkHttp Cookie with the CookieKey built from it at construction, and converts the cookie
 * to and from the JSON object form used by CookieStorage. write emits eight fields and fromJson
 * reads the same names back. A cookie written and then reloaded therefore keeps its name, value,
 * expiry, domain, host-only flag, path, secure flag and httpOnly flag.
 */
package app.http2;

import okhttp3.Cookie;

import app.json.JsonObject;
import app.json.JsonWritable;
import app.json.JsonWriter;

public class StoredCookie implements JsonWritable {
    final Cookie cookie;
    private final CookieKey key;

    static StoredCookie fromJson(JsonObject object) {
        final Cookie.Builder builder = new Cookie.Builder();
        final String name = object.getString("name", "");
        builder.name(name);
        final String value = object.getString("value", "");
        builder.value(value);
        // A missing expiresAt defaults to 0, a time long past, so isExpired reports the entry as
        // expired and load skips it.
        final long expiresAt = object.getLong("expiresAt", 0L);
        builder.expiresAt(expiresAt);
        final String domain = object.getString("domain", "");
        final boolean hostOnly = object.getBoolean("hostOnly", false);
        // hostOnly chooses between hostOnlyDomain and domain, the two ways Cookie.Builder records
        // whether subdomains also match.
        if (hostOnly) {
            builder.hostOnlyDomain(domain);
        } else {
            builder.domain(domain);
        }
        final String path = object.getString("path", "");
        builder.path(path);
        // A missing secure field defaults to true, unlike httpOnly, so such an entry is only sent
        // over HTTPS.
        final boolean secure = object.getBoolean("secure", true);
        if (secure) {
            builder.secure();
        }
        final boolean httpOnly = object.getBoolean("httpOnly", false);
        if (httpOnly) {
            builder.httpOnly();
        }
        return new StoredCookie(builder.build());
    }

    StoredCookie(Cookie cookie) {
        this.cookie = cookie;
        // The key is fixed here; because the cookie field is final, the key always stays in step
        // with it.
        key = new CookieKey(cookie.name(), cookie.domain(), cookie.path());
    }

    @Override
    public void write(JsonWriter writer) {
        writer.beginObject();
        writer.stringField("name", cookie.name());
        writer.stringField("value", cookie.value());
        writer.longField("expiresAt", cookie.expiresAt());
        writer.stringField("domain", cookie.domain());
        writer.booleanField("hostOnly", cookie.hostOnly());
        writer.stringField("path", cookie.path());
        writer.booleanField("secure", cookie.secure());
        writer.booleanField("httpOnly", cookie.httpOnly());
        writer.endObject();
    }

    public CookieKey getKey() {
        return key;
    }

    boolean isExpired(long timestamp) {
        // Strictly less than: a cookie whose expiry equals the timestamp still counts as live.
        return cookie.expiresAt() < timestamp;
    }
}
