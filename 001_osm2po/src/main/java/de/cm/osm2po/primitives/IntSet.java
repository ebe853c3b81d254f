package de.cm.osm2po.primitives;

/**
 * A set of ints.
 */
public class IntSet implements Var<IntSet> {

	public IntSet() {
		throw new UnsupportedOperationException("[B]");
	}

	public IntSet(int capacity) {
		throw new UnsupportedOperationException("[B]");
	}

	public void add(int value) {
		throw new UnsupportedOperationException("[B]");
	}

	public boolean contains(int value) {
		throw new UnsupportedOperationException("[B]");
	}

	public void clear() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public IntSet readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
