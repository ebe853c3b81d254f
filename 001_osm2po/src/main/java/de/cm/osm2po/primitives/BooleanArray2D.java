package de.cm.osm2po.primitives;

/**
 * A two-dimensional array of booleans, as a Var.
 */
public class BooleanArray2D implements Var<BooleanArray2D> {

	public BooleanArray2D() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public BooleanArray2D readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
