package de.cm.osm2po.primitives;

/**
 * An array of ints as a Var, e.g. the ids stored under a dictionary name.
 */
public class VarIntArray implements Var<VarIntArray> {

	public VarIntArray() {
		throw new UnsupportedOperationException("[B]");
	}

	public int[] getInts() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public VarIntArray readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
