/*
 * Identifies a stored cookie by its name, domain and path, so a later cookie with the same three
 * values replaces the earlier one in a map. Equality compares all three fields, and the hash is
 * computed once from their concatenation and then cached.
 */
package app.http2;

public class CookieKey {
    public final String name;
    public final String domain;
    public final String path;

    private boolean hashed;
    private int cachedHash;

    public CookieKey(String name, String domain, String path) {
        this.name = name;
        this.domain = domain;
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CookieKey)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        CookieKey other = (CookieKey) o;
        return name.equals(other.name) && domain.equals(other.domain)
            && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        // The cache is filled on first use and not under a lock; two threads racing here compute
        // the same value, since all three fields are final.
        if (!hashed) {
            String s = name + domain + path;
            cachedHash = s.hashCode();
            hashed = true;
        }
        return cachedHash;
    }
}
