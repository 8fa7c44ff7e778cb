/*
 * Stores distinct long values in a fixed table of 127 buckets, picking each bucket by value modulo
 * 127; each bucket is an array that grows on demand. add skips duplicates, and contains scans only
 * the matching bucket, returning false at once for zero.
 */
package com.gmail.aosoan.download.sure;

class LongSet {

	private final long[][] buckets = new long[127][];
	private final int[] bucketCounts = new int[127];

	boolean contains(long value) {
		if (value == 0)
			return false;
		final int bucketIndex = (int) (value % 127L);
		final long[] array = buckets[bucketIndex];
		if (array == null)
			return false;
		final int len = bucketCounts[bucketIndex];
		for (int i = 0; i < len; i++) {
			if (array[i] == value)
				return true;
		}
		return false;
	}

	void add(long value) {
		final int bucketIndex = (int) (value % 127L);
		final int len = bucketCounts[bucketIndex];
		long[] array = buckets[bucketIndex];
		if (array == null) {
			array = new long[4];
			buckets[bucketIndex] = array;
		} else {
			for (int i = 0; i < len; i++) {
				if (array[i] == value)
					return;
			}
		}
		// A full bucket doubles before the append, e.g. 4 slots become 8, with the first len
		// values copied over.
		if (len == array.length) {
			final long[] newArray = new long[len << 1];
			System.arraycopy(array, 0, newArray, 0, len);
			buckets[bucketIndex] = newArray;
			array = newArray;
		}
		array[len] = value;
		bucketCounts[bucketIndex] = len + 1;
	}
}
