package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Int keys with any number of int values each, e.g. zone ids and the objects touching them. Keys are
 * looked up after sort().
 * Each entry is one long, key in the upper half and value (sign bit flipped) in the lower, so sorting
 * the longs orders by key, then value. Streamed as the entry count, then key and value per entry.
 */
public class IntIntBag implements Var<IntIntBag> {

	private static final int INITIAL_CAPACITY = 1024;

	private long[] entries;
	private int size;

	public IntIntBag() {
		entries = new long[INITIAL_CAPACITY];
	}

	public void add(int key, int value) {
		if (size == entries.length) {
			// Grows by half plus one; the +1 covers an empty array left by reading zero entries.
			entries = Arrays.copyOf(entries, size + (size >> 1) + 1);
		}
		entries[size++] = pack(key, value);
	}

	public void sort() {
		Arrays.sort(entries, 0, size);
	}

	/**
	 * @return the number of key-value entries
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @return the smallest value of the key, Integer.MIN_VALUE if the key is absent
	 */
	public int get(int key) {
		// Needs sort() first; on unsorted entries the binary search can miss a key.
		int i = indexOf(key);
		return (i < size && keyAt(i) == key) ? valueAt(i) : Integer.MIN_VALUE;
	}

	/**
	 * @return all values of the key in ascending order, null if the key is absent
	 */
	public int[] getAll(int key) {
		int i1 = indexOf(key);
		int i2 = i1;
		while (i2 < size && keyAt(i2) == key) {
			i2++;
		}
		if (i1 == i2) {
			return null;
		}
		int[] values = new int[i2 - i1];
		for (int i = i1; i < i2; i++) {
			values[i - i1] = valueAt(i);
		}
		return values;
	}

	/**
	 * @return the key of every entry, in the order of getValues()
	 */
	public IntArray getKeys() {
		int[] keys = new int[size];
		for (int i = 0; i < size; i++) {
			keys[i] = keyAt(i);
		}
		// One key per entry, so a key repeats once for each of its values.
		return new IntArray(keys, size);
	}

	public IntArray getValues() {
		int[] values = new int[size];
		for (int i = 0; i < size; i++) {
			values[i] = valueAt(i);
		}
		return new IntArray(values, size);
	}

	public void clear() {
		entries = new long[INITIAL_CAPACITY];
		size = 0;
	}

	private static long pack(int key, int value) {
		// Flipping the sign bit puts values in unsigned order: -1 packs as 0x7FFFFFFF and 0 as
		// 0x80000000, so longs sort by value within a key.
		return ((long) key << 32) | ((value ^ Integer.MIN_VALUE) & 0xFFFFFFFFL);
	}

	private int keyAt(int i) {
		// The arithmetic shift gives back the signed key from the upper half.
		return (int) (entries[i] >> 32);
	}

	private int valueAt(int i) {
		// The cast keeps the low 32 bits and the xor undoes the flip from pack.
		return (int) entries[i] ^ Integer.MIN_VALUE;
	}

	/**
	 * First index whose key is not below the given key (binary search over the sorted entries).
	 */
	private int indexOf(int key) {
		// The smallest long for this key, since value Integer.MIN_VALUE packs to 0 in the lower
		// half.
		long first = pack(key, Integer.MIN_VALUE);
		int lo = 0;
		int hi = size;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (entries[mid] < first) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(size);
		for (int i = 0; i < size; i++) {
			outStream.writeInt(keyAt(i));
			outStream.writeInt(valueAt(i));
		}
	}

	@Override
	public IntIntBag readFromStream(InStream inStream) {
		size = inStream.readInt();
		// Entries keep the order written, so they are sorted only if the written bag was.
		entries = new long[size];
		for (int i = 0; i < size; i++) {
			int key = inStream.readInt();
			entries[i] = pack(key, inStream.readInt());
		}
		return this;
	}
}
