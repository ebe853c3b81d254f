package de.cm.osm2po.primitives;

/**
 * A hash map from int keys to float values, as a Var.
 */
public class IntFloatHashMap implements Var<IntFloatHashMap> {

	public IntFloatHashMap() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public IntFloatHashMap readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
