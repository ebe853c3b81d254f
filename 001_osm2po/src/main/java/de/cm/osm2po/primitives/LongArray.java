package de.cm.osm2po.primitives;

/**
 * A growable array of longs that can be reduced to a sorted set of distinct values.
 */
public class LongArray {

	public LongArray() {
		throw new UnsupportedOperationException("[B]");
	}

	public void push(long value) {
		throw new UnsupportedOperationException("[B]");
	}

	public long getSize() {
		throw new UnsupportedOperationException("[B]");
	}

	public void shrinkToSet() {
		throw new UnsupportedOperationException("[B]");
	}

	public boolean contains(long value) {
		throw new UnsupportedOperationException("[B]");
	}

	public void clear() {
		throw new UnsupportedOperationException("[B]");
	}
}
