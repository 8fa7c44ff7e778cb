/*
 * Stores a set of ints as inclusive ranges kept sorted by start, disjoint and not adjacent, so
 * neighbouring ranges are separated by at least one missing value. addRange merges with any
 * neighbours it overlaps or touches, contains and remove find a range by binary search on start,
 * and the trim methods cut ranges at a bound. IntRange objects are edited in place, so a range
 * returned by get changes with later edits.
 */
package app.util;

import java.util.ArrayList;

public class IntRangeSet
{
	private final ArrayList ranges;

	public void add(int value)
	{
		addRange(value, value);
	}

	public void addRange(int start, int end)
	{
		if(start > end)
		{
			return;
		}

		int size = ranges.size();

		if(size == 0)
		{
			ranges.add(new IntRange(start, end));
			return;
		}

		IntRange r = null;

		int a = 0;

		// Binary search with size as the exclusive upper bound: a ends as the count of ranges
		// whose start is at or before start.
		while(a < size)
		{
			int b = (a + size) / 2;
			int rs = IntRange.startOf((IntRange)ranges.get(b));

			if(start < rs)
			{
				size = b;
			}
			else
			{
				a = b + 1;
			}
		}

		// Here, a is the index of the first range starting after start.

		if(a > 0)
		{
			r = (IntRange)ranges.get(a - 1);
		}

		// r is the last range starting at or before start, if any.

		boolean newSet = false;

		if(r != null)
		{
			if(end <= IntRange.endOf(r))
			{
				// Entirely contained.
				return;
			}

			// Example: with [1,3] and [10,12], addRange(4,9) extends [1,3] to [1,9] here, then the
			// loop below absorbs [10,12], since 9 is not below 10 - 1, leaving [1,12].
			if(IntRange.endOf(r) >= start - 1)
			{
				// Touches or overlaps this range (end extends to right).
				IntRange.setEnd(r, end);
				newSet = true;
				a--;
			}
		}

		if(!newSet)
		{
			// Did NOT merge with the range to the left, so insert a new range at index a.
			ranges.add(a, new IntRange(start, end));
		}

		r = (IntRange)ranges.get(a);
		a++;
		size = ranges.size() - 1;

		// Now merge further to the right until there is no touching or overlapping range.

		while(a <= size)
		{
			IntRange n = (IntRange)ranges.get(a);

			if(IntRange.endOf(r) < IntRange.startOf(n) - 1)
			{
				// Separate out of reach.
				break;
			}

			if(IntRange.endOf(r) < IntRange.endOf(n))
			{
				IntRange.setEnd(r, IntRange.endOf(n));
			}

			ranges.remove(a);
			size--;
		}
	}

	public IntRangeSet()
	{
		ranges = new ArrayList();
	}

	public int size()
	{
		return ranges.size();
	}

	public IntRange get(int index)
	{
		return (IntRange)ranges.get(index);
	}

	public boolean contains(int value)
	{
		int size = ranges.size();
		int a = 0;

		while(a < size)
		{
			int b = (a + size) / 2;
			IntRange r = (IntRange)ranges.get(b);

			if(value < IntRange.startOf(r))
			{
				size = b;
			}
			else if(IntRange.endOf(r) >= value)
			{
				return true;
			}
			else
			{
				a = b + 1;
			}
		}

		return false;
	}

	public void invert()
	{
		int size = ranges.size();

		if(size == 0)
		{
			ranges.add(new IntRange(0, Integer.MAX_VALUE));
			return;
		}

		int a = 0;
		int last = -1;

		// Each range is reused to hold the gap before it, from one past the previous end to one
		// before its start; an empty gap, as before a range starting at 0, drops the range.
		// Example: [2,4],[6,9] becomes [0,1],[5,5], then [10,MAX_VALUE] is appended.
		while(a < size)
		{
			IntRange r = (IntRange)ranges.get(a);
			int rs = last + 1;
			int rot = IntRange.endOf(r);
			int ros = IntRange.startOf(r) - 1;
			last = Math.max(last, rot);

			if(ros < rs)
			{
				ranges.remove(a);
				size--;
			}
			else
			{
				IntRange.setStart(r, rs);
				IntRange.setEnd(r, ros);
				a++;
			}
		}

		if(last != Integer.MAX_VALUE)
		{
			ranges.add(new IntRange(last + 1, Integer.MAX_VALUE));
		}
	}

	public boolean isEmpty()
	{
		return ranges.size() == 0;
	}

	public boolean remove(int value)
	{
		if(ranges.size() == 0)
		{
			return false;
		}

		int size = ranges.size();
		int a = 0;
		int b = -1;
		IntRange r = null;

		while(true)
		{
			if(a >= size)
			{
				// Not found.
				b = -1;
				r = null;
				break;
			}

			b = (a + size) / 2;
			r = (IntRange)ranges.get(b);

			if(value < IntRange.startOf(r))
			{
				size = b;
			}
			else if(IntRange.endOf(r) >= value)
			{
				break;
			}
			else
			{
				a = b + 1;
			}
		}

		if(b < 0)
		{
			return false;
		}

		// Removing an end value shrinks the range, dropping it once empty; an inner value splits
		// it, so removing 3 from [1,5] leaves [1,2] and [4,5].
		if(IntRange.startOf(r) == value)
		{
			IntRange.setStart(r, value + 1);

			if(IntRange.startOf(r) > IntRange.endOf(r))
			{
				ranges.remove(b);
			}

			return true;
		}

		if(IntRange.endOf(r) == value)
		{
			IntRange.setEnd(r, value - 1);

			if(IntRange.startOf(r) > IntRange.endOf(r))
			{
				ranges.remove(b);
			}

			return true;
		}

		IntRange n = new IntRange(value + 1, IntRange.endOf(r));
		IntRange.setEnd(r, value - 1);
		ranges.add(b + 1, n);

		return true;
	}

	public void removeAbove(int value)
	{
		ArrayList list = ranges;
		int a = list.size() - 1;

		// Walks from the last range down: ranges wholly above value are dropped, a straddling one
		// is clipped to end at value, and the first range ending at or below value stops the walk.
		while(a >= 0)
		{
			IntRange r = (IntRange)list.get(a);
			int ren = IntRange.endOf(r);

			if(ren <= value)
			{
				return;
			}

			int res = IntRange.startOf(r);

			if(res > value)
			{
				list.remove(a);
			}
			else
			{
				IntRange.setEnd(r, value);
			}

			a--;
		}
	}

	public void removeBelow(int value)
	{
		ArrayList list = ranges;
		int a = 0;
		int size = list.size();

		while(a < size)
		{
			IntRange r = (IntRange)list.get(a);
			int res = IntRange.startOf(r);

			if(res >= value)
			{
				return;
			}

			int ren = IntRange.endOf(r);

			if(ren < value)
			{
				list.remove(a);
				size--;
				// The next range shifts into index a, so a is not advanced.
				continue;
			}

			IntRange.setStart(r, value);
			a++;
		}
	}

	public void retainRange(int start, int end)
	{
		removeBelow(start);
		removeAbove(end);
	}

	/**
	 * A mutable inclusive range; the package-level static accessors let IntRangeSet edit bounds,
	 * while outside code gets only the public getters.
	 */
	public static class IntRange
	{
		private int start;
		private int end;

		public IntRange(int start, int end)
		{
			this.start = start;
			this.end = end;
		}

		static int startOf(IntRange range)
		{
			return range.start;
		}

		static int endOf(IntRange range)
		{
			return range.end;
		}

		static void setStart(IntRange range, int start)
		{
			range.start = start;
		}

		static void setEnd(IntRange range, int end)
		{
			range.end = end;
		}

		@Override
		public IntRange clone()
		{
			return new IntRange(start, end);
		}

		public int getStart()
		{
			return start;
		}

		public int getEnd()
		{
			return end;
		}
	}
}
