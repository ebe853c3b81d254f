package de.cm.osm2po.primitives;

/**
 * Long keys with long values, e.g. old and new OSM ids. Keys are looked up after sort().
 */
public class LongLongBag implements Var<LongLongBag> {

	public LongLongBag() {
		throw new UnsupportedOperationException("[B]");
	}

	public void add(long key, long value) {
		throw new UnsupportedOperationException("[B]");
	}

	public void sort() {
		throw new UnsupportedOperationException("[B]");
	}

	public long get(long key) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public LongLongBag readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
