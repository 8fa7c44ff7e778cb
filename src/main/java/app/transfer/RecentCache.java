/*
 * Small map from string key to int value that remembers insertion order. Once it holds more than
 * capacity entries it drops the oldest ones, except entries whose value is 1. index gives lookup
 * by key, while order holds the same entries with the newest first.
 */
package app.transfer;

import app.util.SortedList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RecentCache {
    private static class Entry implements Comparable {
        final String key;
        int sequenceNo;
        int cachedValue;

        Entry(String key, int sequenceNo, int cachedValue) {
            super();
            this.key = key;
            this.sequenceNo = sequenceNo;
            this.cachedValue = cachedValue;
        }

        /**
         * Larger sequence numbers sort first: comparing entry 3 with entry 5 gives 2, so entry 3
         * comes after entry 5.
         */
        public int compareSequence(Entry that) {
            return that.sequenceNo - this.sequenceNo;
        }

        public int compareTo(Object that) {
            return this.compareSequence((Entry) that);
        }
    }

    private final Map index = new HashMap();
    private final SortedList order = new SortedList();
    private final int capacity;
    /**
     * Next sequence number; it keeps counting across clear, so later entries stay newer than any
     * before them.
     */
    private int sequence;

    RecentCache(int capacity) {
        super();
        this.capacity = capacity;
    }

    void clear() {
        index.clear();
        order.clear();
    }

    /**
     * Returns -1 for an absent key, so a stored -1 cannot be told apart from a miss.
     */
    int get(String key) {
        final Entry entry = (Entry) index.get(key);
        if (entry == null) {
            return -1;
        } else {
            return entry.cachedValue;
        }
    }

    void put(String key, int value) {
        final Map index = this.index;
        final Entry entry = (Entry) index.get(key);
        // An existing key keeps its sequence and its position; only its value changes.
        if (entry != null) {
            entry.cachedValue = value;
            return;
        }
        final Entry newEntry = new Entry(key, sequence++, value);
        index.put(key, newEntry);
        final List order = this.order;
        order.add(0, newEntry);

        // Trims the oldest entries beyond the capacity, keeping those with value 1.
        final int last = order.size() - 1;
        final int capacity = this.capacity;
        // With capacity 2 and five entries, indexes 4, 3 and 2 are checked from the oldest, so
        // entries with value 1 can leave the order longer than capacity.
        for (int i = last; capacity <= i; i--) {
            final Entry u = (Entry) order.get(i);
            if (u.cachedValue != 1) {
                index.remove(u.key);
                order.remove(i);
            }
        }
    }

    void remove(String key) {
        final Map index = this.index;
        final Entry entry = (Entry) index.remove(key);
        if (entry == null) {
            return;
        }
        // Relies on order staying newest first, which put keeps by adding each new, higher
        // sequence at the front.
        final int idx = order.binarySearch(entry);
        order.remove(idx);
    }
}
