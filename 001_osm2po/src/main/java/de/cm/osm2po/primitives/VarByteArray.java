package de.cm.osm2po.primitives;

/**
 * An array of bytes as a Var.
 */
public class VarByteArray implements Var<VarByteArray> {

	public VarByteArray() {
		throw new UnsupportedOperationException("[B]");
	}

	public byte[] getBytes() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public VarByteArray readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
