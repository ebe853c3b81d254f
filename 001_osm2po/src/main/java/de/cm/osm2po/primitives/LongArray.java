package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A growable array of longs that can be reduced to a sorted set of distinct values.
 */
public class LongArray {

	private static final int INITIAL_CAPACITY = 1024;
	private static final int MAX_CAPACITY = Integer.MAX_VALUE - 8;

	private long[] values;
	private int size;

	public LongArray() {
		values = new long[INITIAL_CAPACITY];
	}

	/**
	 * Grows by half when full; an OutOfMemoryError leaves the array as it was.
	 */
	public void push(long value) {
		if (size == values.length) {
			// Grows by half plus one, e.g. 1024 to 1537. The sum is taken as a long so it cannot
			// overflow int before the cap applies.
			long capacity = Math.min(MAX_CAPACITY, size + (size >> 1) + 1L);
			values = Arrays.copyOf(values, (int) capacity);
		}
		values[size++] = value;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Sorts and removes duplicates in place, so no memory is needed and the freed slots take later
	 * pushes.
	 */
	public void shrinkToSet() {
		// Fewer than two values are already a set.
		if (size < 2) {
			return;
		}
		Arrays.sort(values, 0, size);
		int n = 1;
		for (int i = 1; i < size; i++) {
			// The values are sorted, so comparing with the last value kept is enough to drop every
			// duplicate.
			if (values[i] != values[n - 1]) {
				values[n++] = values[i];
			}
		}
		size = n;
	}

	/**
	 * Binary search, so valid only after shrinkToSet() and before the next push().
	 */
	public boolean contains(long value) {
		return Arrays.binarySearch(values, 0, size, value) >= 0;
	}

	/**
	 * Empties the array and gives its memory free.
	 */
	public void clear() {
		values = new long[INITIAL_CAPACITY];
		size = 0;
	}
}
