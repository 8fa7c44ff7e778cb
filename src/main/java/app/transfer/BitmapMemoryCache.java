package app.transfer;

import android.graphics.Bitmap;

import app.util.SortedList;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

// LRU cache for Bitmaps
class BitmapMemoryCache {
    /**
     * Entries are ordered only by accessOrder, so binarySearch finds an entry by its current
     * stamp.
     */
    static private class Entry implements Comparable {
        final String key;
        final SoftReference reference;
        int accessOrder;

        Entry(String key, int accessOrder, Bitmap value) {
            this.key = key;
            this.accessOrder = accessOrder;
            this.reference = new SoftReference(value);
        }

        // larger values of accessOrder are newer
        public int compareAccess(Entry other) {
            // Subtraction stays correct only while stamps do not overflow int; sequence counts up
            // without wrapping back.
            return this.accessOrder - other.accessOrder;
        }

		@Override
		public int compareTo(Object another) {
			return this.compareAccess((Entry) another);
		}
    };

    private int sequence;
    private final HashMap map;
    private final SortedList order;
    private final int maxSize;

    // size specifies the maximum number of elements
    BitmapMemoryCache(int size) {
        sequence = 0;
        map = new HashMap();
        order = new SortedList();
        maxSize = size;
    }

    // clears existing elements
    void clear() {
        map.clear();
        order.clear();
    }

    Bitmap get(String key) {
        Entry entry = (Entry) map.get(key);
        if (entry == null) {
            // image not in cache
            return null;
        }
        // The bitmap may have been reclaimed by the garbage collector even though the key is still
        // mapped.
        Bitmap bitmap = (Bitmap) entry.reference.get();
        if (bitmap == null) {
            // the soft reference has been cleared
            map.remove(key);
            // This must happen before accessOrder changes, otherwise the search misses the entry's
            // sorted position.
            int i = order.binarySearch(entry);
            order.remove(i);
            return null;
        }
        // reorder by access time
        int i = order.binarySearch(entry);
        order.remove(i);
        // A fresh, largest stamp moves the entry to the tail, which marks it most recently used.
        entry.accessOrder = sequence++;
        order.add(entry);
        return bitmap;
    }

    // Get a list of URLs currently in the cache.
    ArrayList keys() {
        // Keys come out oldest-access first because they follow the sorted order.
        ArrayList newList = new ArrayList();
        Iterator iter = order.iterator();
        while (iter.hasNext()) {
            Entry entry = (Entry) iter.next();
            newList.add(entry.key);
        }
        return newList;
    }

    void put(String key, Bitmap bitmap) {
        Entry entry = new Entry(key, sequence++, bitmap);
        // Putting an existing key replaces its map value and drops the old entry from order.
        Entry old = (Entry) map.put(key, entry);
        if (old != null) {
            order.remove(order.binarySearch(old));
        }
        order.add(entry);
        int size = order.size();
        // Only one entry is evicted per put, so the size can exceed maxSize by at most one before
        // trimming.
        if (size > maxSize) {
            // delete the least recently accessed cache entry
            entry = (Entry) order.remove(0);
            map.remove(entry.key);
        }
    }

    void remove(String key) {
        Entry entry = (Entry) map.remove(key);
        if (entry == null) {
            return;
        }
        // The entry's stamp is unchanged, so the search locates it within order.
        int i = order.binarySearch(entry);
        order.remove(i);
    }
}
