package de.cm.osm2po.primitives;

/**
 * Bytes held in an array for access at any position, as a Var.
 */
public class RandomAccessArray implements Var<RandomAccessArray> {

	public RandomAccessArray() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public RandomAccessArray readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
