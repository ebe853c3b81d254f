package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Long keys with long values, e.g. old and new OSM ids. Keys are looked up after sort().
 * Streamed as the entry count, then key and value per entry.
 */
public class LongLongBag implements Var<LongLongBag> {

	private static final int INITIAL_CAPACITY = 1024;

	private long[] keys;
	private long[] values;
	private int size;

	public LongLongBag() {
		keys = new long[INITIAL_CAPACITY];
		values = new long[INITIAL_CAPACITY];
	}

	public void add(long key, long value) {
		if (size == keys.length) {
			// Grows by half plus one, e.g. 1024 to 1537. Both arrays grow together so an index
			// still pairs a key with its value.
			int capacity = size + (size >> 1) + 1;
			keys = Arrays.copyOf(keys, capacity);
			values = Arrays.copyOf(values, capacity);
		}
		keys[size] = key;
		values[size++] = value;
	}

	/**
	 * Orders the entries by key, then value.
	 */
	public void sort() {
		// Fewer than two entries are already sorted.
		if (size > 1) {
			sort(0, size - 1);
		}
	}

	/**
	 * @return the smallest value of the key, Long.MIN_VALUE if the key is absent
	 */
	public long get(long key) {
		// Finds the first index whose key is not less than the wanted key. This needs sort()
		// first. Entries with equal keys are ordered by value, so this index holds the smallest
		// value.
		int lo = 0;
		int hi = size;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (keys[mid] < key) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return (lo < size && keys[lo] == key) ? values[lo] : Long.MIN_VALUE;
	}

	/**
	 * Orders by key, then value, so all entries of one key are adjacent.
	 */
	private boolean less(long k1, long v1, long k2, long v2) {
		return k1 < k2 || (k1 == k2 && v1 < v2);
	}

	private void swap(int i, int j) {
		long k = keys[i];
		keys[i] = keys[j];
		keys[j] = k;
		long v = values[i];
		values[i] = values[j];
		values[j] = v;
	}

	/**
	 * Quicksort of both arrays by the middle pivot (Hoare), inclusive bounds; recurses into the
	 * smaller part and loops over the larger one.
	 */
	private void sort(int lo, int hi) {
		// Ranges of 17 entries or fewer are left to the insertion sort below.
		while (hi - lo > 16) {
			int mid = (lo + hi) >>> 1;
			// The pivot is copied out because swaps can move the entry at mid.
			long pk = keys[mid];
			long pv = values[mid];
			// Both scans start one outside the range because they step before they compare.
			int i = lo - 1;
			int j = hi + 1;
			while (true) {
				do {
					i++;
				} while (less(keys[i], values[i], pk, pv));
				do {
					j--;
				} while (less(pk, pv, keys[j], values[j]));
				if (i >= j) {
					break;
				}
				swap(i, j);
			}
			// Recursing only into the smaller part keeps the stack depth logarithmic.
			if (j - lo < hi - j) {
				sort(lo, j);
				lo = j + 1;
			} else {
				sort(j + 1, hi);
				hi = j;
			}
		}
		for (int i = lo + 1; i <= hi; i++) {
			for (int j = i; j > lo && less(keys[j], values[j], keys[j - 1], values[j - 1]); j--) {
				swap(j, j - 1);
			}
		}
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(size);
		for (int i = 0; i < size; i++) {
			outStream.writeLong(keys[i]);
			outStream.writeLong(values[i]);
		}
	}

	@Override
	public LongLongBag readFromStream(InStream inStream) {
		// Replaces any content. The arrays are sized exactly to the count, so the next add() grows
		// them.
		size = inStream.readInt();
		keys = new long[size];
		values = new long[size];
		for (int i = 0; i < size; i++) {
			keys[i] = inStream.readLong();
			values[i] = inStream.readLong();
		}
		return this;
	}
}
