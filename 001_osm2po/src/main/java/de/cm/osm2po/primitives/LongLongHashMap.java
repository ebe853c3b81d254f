package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A hash map from long keys to long values; get() returns Long.MIN_VALUE for an absent key.
 * Linear probing into a power-of-two table that is kept at most half full.
 */
public class LongLongHashMap {

	private long[] keys;
	private long[] values;
	private boolean[] used;
	private int mask;
	private int size;

	public LongLongHashMap(int capacity) {
		int tableSize = 4;
		// Long arithmetic avoids int overflow. The table is at least twice the capacity, e.g. 100
		// gives 256.
		while (tableSize < capacity * 2L) {
			tableSize <<= 1;
		}
		keys = new long[tableSize];
		values = new long[tableSize];
		used = new boolean[tableSize];
		mask = tableSize - 1;
	}

	public long get(long key) {
		int i = indexOf(key);
		return used[i] ? values[i] : Long.MIN_VALUE;
	}

	/**
	 * Overwrites the value of a key already present.
	 */
	public void put(long key, long value) {
		int i = indexOf(key);
		// For a key already present this overwrites its value. For a new key the slot is free.
		values[i] = value;
		if (used[i]) {
			return;
		}
		used[i] = true;
		keys[i] = key;
		// Rehashes once the table is more than half full, so free slots remain and probing always
		// ends.
		if (++size * 2 > keys.length) {
			rehash();
		}
	}

	public int getSize() {
		return size;
	}

	public void clear() {
		// The table keeps its size. Old keys and values stay in place, but the used flags hide
		// them.
		Arrays.fill(used, false);
		size = 0;
	}

	/**
	 * The slot holding the key, or the free slot where it belongs.
	 */
	private int indexOf(long key) {
		long h = key * 0x9E3779B97F4A7C15L;
		// Folding the high half of the product into the low half lets the mask use all key bits.
		int i = (int) (h ^ (h >>> 32)) & mask;
		while (used[i] && keys[i] != key) {
			i = (i + 1) & mask;
		}
		return i;
	}

	private void rehash() {
		long[] oldKeys = keys;
		long[] oldValues = values;
		boolean[] oldUsed = used;
		keys = new long[oldKeys.length * 2];
		values = new long[oldKeys.length * 2];
		used = new boolean[oldKeys.length * 2];
		mask = keys.length - 1;
		for (int n = 0; n < oldKeys.length; n++) {
			if (oldUsed[n]) {
				// This relies on the mask already being updated for the larger table.
				int i = indexOf(oldKeys[n]);
				used[i] = true;
				keys[i] = oldKeys[n];
				values[i] = oldValues[n];
			}
		}
	}
}
