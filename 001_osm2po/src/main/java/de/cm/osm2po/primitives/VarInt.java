package de.cm.osm2po.primitives;

/**
 * A single int as a Var.
 */
public class VarInt implements Var<VarInt> {

	public VarInt() {
	}

	public VarInt(int value) {
		throw new UnsupportedOperationException("[B]");
	}

	public int getInt() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public VarInt readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
