package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * A growable array of ints.
 */
public class IntArray {

	private int[] values;
	private int size;

	/**
	 * Wraps the first size values of the given array without copying.
	 */
	IntArray(int[] values, int size) {
		this.values = values;
		this.size = size;
	}

	public int get(int index) {
		return values[index];
	}

	public int[] toPrimitive() {
		// A copy cut to size, so changes to it do not reach this IntArray.
		return Arrays.copyOf(values, size);
	}
}
