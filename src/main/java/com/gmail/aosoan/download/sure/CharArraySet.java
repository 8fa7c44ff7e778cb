/*
 * Holds distinct char arrays, compared by content, in 127 fixed buckets. It uses the same hash as
 * CharArrayMap but reduced modulo 127, so "ab" lands in bucket 3687 % 127 = 4. add ignores an
 * array equal to one already stored, and contains scans the bucket comparing length and then each
 * char. Buckets start at 4 slots and double when full.
 */
package com.gmail.aosoan.download.sure;

class CharArraySet {
	private final char[][][] hash = new char[127][][];
	private final int[] counts = new int[127];

	private static int hashOf(char[] chars) {
		int len = chars.length;
		int h = chars[0];
		for (int i = 1; i < len; ++i) {
			// use unicode sequence
			h = h * 37 + chars[i];
		}
		if (h < 0) { // overflow
			if (h == Integer.MIN_VALUE) {
				h = Integer.MAX_VALUE;
			} else {
				h = -h;
			}
		}
		return h % 127;
	}

	boolean contains(char[] chars) {
		// Null returns false here, but any non-null argument must be non-empty, because hashOf
		// reads chars[0].
		if (chars == null) return false;
		int hashNo = hashOf(chars);
		char[][] values = hash[hashNo];
		if (values == null) return false;
		int len = chars.length;
		char[] value;
		int i;
		int count = counts[hashNo];
		for (i = 0; i < count; ++i) {
			value = values[i];
			if (len != value.length) continue;
			int j;
			for (j = 0; j < len; ++j) {
				if (chars[j] != value[j]) {
					break;
				}
			}
			if (j >= len) {
				return true;
			}
		}
		return false;
	}

	void add(char[] chars) {
		int hashNo = hashOf(chars);
		int count = counts[hashNo];
		char[][] values = hash[hashNo];
		char[] value;
		if (values == null) {
			values = new char[4][];
			hash[hashNo] = values;
		} else {
			int len = chars.length;
			int i;
			for (i = 0; i < count; ++i) {
				value = values[i];
				if (len != value.length) continue;
				int j;
				for (j = 0; j < len; ++j) {
					if (chars[j] != value[j]) {
						break;
					}
				}
				if (j >= len) {
					return;
				}
			}
		}
		if (count == values.length) {
			char[][] array = new char[count << 1][];
			System.arraycopy(values, 0, array, 0, count);
			values = array;
			this.hash[hashNo] = values;
		}
		// The caller's array itself is stored, so it must not be modified afterwards.
		values[count] = chars;
		++counts[hashNo];
	}
}
