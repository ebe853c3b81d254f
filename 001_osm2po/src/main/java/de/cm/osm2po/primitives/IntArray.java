package de.cm.osm2po.primitives;

/**
 * A growable array of ints.
 */
public class IntArray {

	public int get(int index) {
		throw new UnsupportedOperationException("[B]");
	}

	public int[] toPrimitive() {
		throw new UnsupportedOperationException("[B]");
	}
}
