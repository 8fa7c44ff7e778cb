/*
 * Ordered name–value list whose lookups ignore letter case by comparing names lower-cased under
 * Locale.ENGLISH, which gives the same result whatever the default locale is. The lower-cased form
 * of each original string is kept in lowerCache, so repeated lookups of the same spelling skip
 * toLowerCase. Duplicate names are allowed: get returns the first match and getLast returns the
 * last.
 */
package app.http;

import app.util.ArrayListFactory;
import app.util.HashMapFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class CaseInsensitiveList implements Iterable<NameValuePair> {
    protected final List items = ArrayListFactory.newArrayList();

    private final HashMap lowerCache = HashMapFactory.newHashMap();

    protected CaseInsensitiveList() {
    }

    /**
     * Copies the given entries in order; each must be a NameValuePair, because every lookup casts
     * its items to that type.
     */
    protected CaseInsensitiveList(List c) {
        items.addAll(c);
    }

    /**
     * A name that is present with a null value reports false, since the check goes through get.
     */
    public boolean contains(String name) {
        String value = get(name);
        return value != null;
    }

    /**
     * Scans from the front and normalizes both the argument and each stored name, so
     * "Content-Type" matches "content-type".
     */
    public String get(String name) {
        name = normalize(name);
        Iterator it = items.iterator();
        while (it.hasNext()) {
            NameValuePair p = (NameValuePair) it.next();
            String bufName = normalize(p.getName());
            if (name.equals(bufName)) {
                return p.getValue();
            }
        }
        return null;
    }

    /**
     * Scans from the end, so with [("A","1"),("a","2")] getLast("A") returns "2" while get("A")
     * returns "1".
     */
    public String getLast(String name) {
        name = normalize(name);
        for (int i = items.size() - 1; i >= 0; --i) {
            NameValuePair p = (NameValuePair) items.get(i);
            String bufName = normalize(p.getName());
            if (name.equals(bufName)) {
                return p.getValue();
            }
        }
        return null;
    }

    /**
     * name must not be null; the cache gains one entry for each distinct spelling passed in.
     */
    protected String normalize(String name) {
        String lower = (String) lowerCache.get(name);
        if (lower == null) {
            lower = name.toLowerCase(Locale.ENGLISH);
            lowerCache.put(name, lower);
        }
        return lower;
    }

    @Override
    public Iterator iterator() {
        return items.iterator();
    }
}
