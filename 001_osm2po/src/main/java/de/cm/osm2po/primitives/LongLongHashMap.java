package de.cm.osm2po.primitives;

/**
 * A hash map from long keys to long values; get() returns Long.MIN_VALUE for an absent key.
 */
public class LongLongHashMap {

	public LongLongHashMap(int capacity) {
		throw new UnsupportedOperationException("[B]");
	}

	public long get(long key) {
		throw new UnsupportedOperationException("[B]");
	}

	public void put(long key, long value) {
		throw new UnsupportedOperationException("[B]");
	}

	public int getSize() {
		throw new UnsupportedOperationException("[B]");
	}

	public void clear() {
		throw new UnsupportedOperationException("[B]");
	}
}
