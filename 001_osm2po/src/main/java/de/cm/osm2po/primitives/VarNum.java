package de.cm.osm2po.primitives;

/**
 * A number in a compact form of variable length. The static helpers write and read unsigned values
 * in that form, e.g. the length prefix of a {@link VarString}.
 */
public class VarNum implements Var<VarNum> {

	public VarNum() {
	}

	public static long readUnsigned(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}

	public static void writeUnsigned(long value, OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public VarNum readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
