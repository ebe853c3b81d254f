package de.cm.osm2po.primitives;

/**
 * A single short as a Var.
 */
public class VarShort implements Var<VarShort> {

	public VarShort() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public VarShort readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
