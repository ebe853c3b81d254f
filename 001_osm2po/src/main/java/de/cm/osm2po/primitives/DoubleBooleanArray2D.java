package de.cm.osm2po.primitives;

/**
 * A two-dimensional array of boolean pairs, as a Var.
 */
public class DoubleBooleanArray2D implements Var<DoubleBooleanArray2D> {

	public DoubleBooleanArray2D() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public DoubleBooleanArray2D readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
