package de.cm.osm2po.primitives;

/**
 * An array of longs as a Var.
 */
public class VarLongArray implements Var<VarLongArray> {

	public VarLongArray() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public VarLongArray readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
