package de.cm.osm2po.primitives;

/**
 * An array of shorts as a Var.
 */
public class VarShortArray implements Var<VarShortArray> {

	public VarShortArray() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public VarShortArray readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
