package de.cm.osm2po.primitives;

/**
 * A single long as a Var.
 */
public class VarLong implements Var<VarLong> {

	public VarLong() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public VarLong readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
