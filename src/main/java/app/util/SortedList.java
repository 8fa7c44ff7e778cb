/*
 * Keeps Comparable elements in ascending order, using binary search both to insert and to find
 * them; the list must already be sorted by compareTo.
 */
package app.util;

import java.io.Serializable;
import java.util.ArrayList;

public class SortedList extends ArrayList implements Serializable {
    public int insertSorted(Comparable item, boolean insertDuplicate) {
        int left = 0;
        int right = this.size();

        while(left < right) {
            int mid = (left + right) / 2;
            int compareValue = item.compareTo((Comparable)this.get(mid));
            if (compareValue < 0) {
                right = mid;
            } else {
                // On an equal element without duplicates, return its index and insert nothing;
                // otherwise keep moving right so the item lands after all equal ones. For
                // [1,3,3,5], inserting 3 with duplicates lands at index 3; without, it returns 2.
                if (compareValue <= 0 && !insertDuplicate) {
                    return mid;
                }

                left = mid + 1;
            }
        }

        this.add(left, item);
        return left;
    }

    public int binarySearch(Comparable item) {
        int left = 0;
        int right = this.size();

        while(left < right) {
            int mid = (left + right) / 2;
            int compareValue = item.compareTo((Comparable)this.get(mid));
            if (compareValue < 0) {
                right = mid;
            } else {
                if (compareValue == 0) {
                    return mid;
                }

                left = mid + 1;
            }
        }

        // Returns -1 rather than an insertion point when nothing compares equal.
        return -1;
    }
}
