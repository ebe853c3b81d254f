package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A set of ints, hashed with linear probing into a power-of-two table that is kept at most half
 * full. Streamed as the count, then the values.
 */
public class IntSet implements Var<IntSet> {

	private int[] slots;
	private boolean[] used;
	private int mask;
	private int size;

	public IntSet() {
		this(16);
	}

	public IntSet(int capacity) {
		init(capacity);
	}

	public void add(int value) {
		int i = indexOf(value);
		if (used[i]) {
			return;
		}
		used[i] = true;
		slots[i] = value;
		// Past half full it rebuilds at double size, e.g. 32 slots grow to 64 when the 17th value
		// arrives; init resets size and the re-adds count again.
		if (++size * 2 > slots.length) {
			int[] oldSlots = slots;
			boolean[] oldUsed = used;
			init(oldSlots.length);
			for (int n = 0; n < oldSlots.length; n++) {
				if (oldUsed[n]) {
					add(oldSlots[n]);
				}
			}
		}
	}

	public boolean contains(int value) {
		return used[indexOf(value)];
	}

	public void clear() {
		// Keeps the table size; the slots stay but count as free.
		Arrays.fill(used, false);
		size = 0;
	}

	/**
	 * Table of the next power of two at or above twice the capacity.
	 */
	private void init(int capacity) {
		int tableSize = 4;
		while (tableSize < capacity * 2L) {
			tableSize <<= 1;
		}
		slots = new int[tableSize];
		used = new boolean[tableSize];
		mask = tableSize - 1;
		size = 0;
	}

	/**
	 * The slot holding the value, or the free slot where it belongs.
	 */
	private int indexOf(int value) {
		// Multiplies, then folds the high bits in, so consecutive ints spread over the table.
		int h = value * 0x9E3779B9;
		int i = (h ^ (h >>> 16)) & mask;
		// Stops at the value or at the first free slot; the half-full rule keeps a free slot.
		while (used[i] && slots[i] != value) {
			i = (i + 1) & mask;
		}
		return i;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(size);
		// Values come out in table order, neither insertion nor sorted order.
		for (int i = 0; i < slots.length; i++) {
			if (used[i]) {
				outStream.writeInt(slots[i]);
			}
		}
	}

	@Override
	public IntSet readFromStream(InStream inStream) {
		int n = inStream.readInt();
		// Sized for n, so re-adding the values read never grows the table.
		init(n);
		for (int i = 0; i < n; i++) {
			add(inStream.readInt());
		}
		return this;
	}
}
