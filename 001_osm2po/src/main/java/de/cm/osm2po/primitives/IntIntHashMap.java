package de.cm.osm2po.primitives;

/**
 * A hash map from int keys to int values, as a Var.
 */
public class IntIntHashMap implements Var<IntIntHashMap> {

	public IntIntHashMap() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public IntIntHashMap readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
