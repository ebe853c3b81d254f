package de.cm.osm2po.primitives;

/**
 * A single byte as a Var.
 */
public class VarByte implements Var<VarByte> {

	public VarByte() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public VarByte readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
