/*
 * Mutable CaseInsensitiveList: add always appends, even when the name is already present. remove
 * drops every entry with the name, and set replaces only the first match in place or appends when
 * there is none.
 */
package app.http;

public class ParameterList extends CaseInsensitiveList {
    private int indexOf(String name) {
        name = normalize(name);
        int count = items.size();
        for (int i = 0; i < count; ++i) {
            NameValuePair p = (NameValuePair) items.get(i);
            String s = normalize(p.getName());
            if (name.equals(s)) {
                return i;
            }
        }
        return -1;
    }

    public void add(NameValuePair param) {
        items.add(param);
    }

    public void add(String name, String value) {
        add(new NameValuePair(name, value));
    }

    public void remove(String name) {
        name = normalize(name);
        // Walks backwards so that removing index i does not shift entries that are still to be
        // visited.
        for (int i = items.size() - 1; i >= 0; --i) {
            NameValuePair p = (NameValuePair) items.get(i);
            String s = normalize(p.getName());
            if (name.equals(s)) {
                items.remove(i);
            }
        }
    }

    /**
     * Example: [("Foo","1"),("foo","2")] after set("FOO","3") becomes [("FOO","3"),("foo","2")];
     * the first slot takes the new spelling and the later duplicate stays.
     */
    public void set(String name, String value) {
        int index = indexOf(name);
        if (index >= 0) {
            NameValuePair p = new NameValuePair(name, value);
            items.set(index, p);

        } else {
            add(name, value);
        }
    }
}
