package de.cm.osm2po.primitives;

/**
 * Int keys with any number of int values each, e.g. zone ids and the objects touching them. Keys are
 * looked up after sort().
 */
public class IntIntBag implements Var<IntIntBag> {

	public IntIntBag() {
		throw new UnsupportedOperationException("[B]");
	}

	public void add(int key, int value) {
		throw new UnsupportedOperationException("[B]");
	}

	public void sort() {
		throw new UnsupportedOperationException("[B]");
	}

	public long getSize() {
		throw new UnsupportedOperationException("[B]");
	}

	public int get(int key) {
		throw new UnsupportedOperationException("[B]");
	}

	public int[] getAll(int key) {
		throw new UnsupportedOperationException("[B]");
	}

	public IntArray getKeys() {
		throw new UnsupportedOperationException("[B]");
	}

	public IntArray getValues() {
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
	public IntIntBag readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
