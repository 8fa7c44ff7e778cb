/*
 * Maps char-array keys, compared by content, to SureItem values through a fixed table of 1259
 * buckets. Each bucket is a growable Entry array, and counts holds how many of its slots are in
 * use. The first put for a key keeps the item directly in the entry. A second put with an equal
 * key moves that item into a ResList, which later items join, and get returns that list.
 */
package com.gmail.aosoan.download.sure;

class CharArrayMap {
	private final Entry[][] buckets = new Entry[1259][];
	private final int[] counts = new int[1259];

	private static class Entry {
		final char[] key;
		SureItem value;
		ResList values;
		Entry(final char[] key, final SureItem value) {
			this.key = key;
			this.value = value;
			this.values = null;
		}
	}

	/**
	 * The hash multiplies by 37 and adds each next char: for "ab", 97*37+98 gives 3687, so the
	 * bucket is 3687 % 1259 = 1169. The key must hold at least one char, because key[0] is read
	 * unconditionally. An overflowed negative sum is negated, and MIN_VALUE is mapped to MAX_VALUE
	 * because it has no positive negation.
	 */
	private static int hashOf(char[] key) {
		int len = key.length;
		int h = key[0];
		for (int i = 1; i < len; ++i) {
			// use unicode sequence
			h = h * 37 + key[i];
		}
		if (h < 0) { // overflow
			if (h == Integer.MIN_VALUE) {
				h = Integer.MAX_VALUE;
			} else {
				h = -h;
			}
		}
		return h % 1259;
	}

	ResList get(char[] key) {
		if (key == null) return null;
		int hashNo = hashOf(key);
		Entry[] bucket = buckets[hashNo];
		if (bucket == null) return null;
		int len = key.length;
		int i;
		int count = counts[hashNo];
		for (i = 0; i < count; ++i) {
			Entry entry = bucket[i];
			char[] keyAsBucket = entry.key;
			if (len != keyAsBucket.length) continue;
			int j;
			for (j = 0; j < len; ++j) {
				if (key[j] != keyAsBucket[j]) {
					break;
				}
			}
			if (j >= len) {
				return entry.values;
			}
		}
		return null;
	}
	
	void put(char[] key, SureItem value) {
		int hashNo = hashOf(key);
		int count = counts[hashNo];
		Entry[] bucket = buckets[hashNo];
		Entry entry;
		char[] keyAsBucket;
		if (bucket == null) {
			bucket = new Entry[4];
			buckets[hashNo] = bucket;
		} else {
			int len = key.length;
			int i, j;
			for (i = 0; i < count; ++i) {
				entry = bucket[i];
				keyAsBucket = entry.key;
				if (len != keyAsBucket.length) continue;
				for (j = 0; j < len; ++j) {
					if (key[j] != keyAsBucket[j]) {
						break;
					}
				}
				if (j >= len) {
					// a second value for the same key moves the entry to a list
					if (entry.values == null) {
						ResList valueList = new ResList();
						valueList.add(entry.value);
						entry.value = null;
						entry.values = valueList;
					}
					entry.values.add(value);
					return;
				}
			}
		}
		// The key array is kept without copying, so changing it after put breaks lookups in its
		// bucket. A full bucket doubles its size, from 4 slots to 8 and onward.
		entry = new Entry(key, value);
		if (count == bucket.length) {
			Entry[] array = new Entry[count << 1];
			System.arraycopy(bucket, 0, array, 0, count);
			bucket = array;
			buckets[hashNo] = bucket;
		}
		bucket[count] = entry;
		++counts[hashNo];
	}
}
