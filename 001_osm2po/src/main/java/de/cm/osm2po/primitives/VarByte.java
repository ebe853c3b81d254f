/*
 * Holds one byte, written and read as exactly one stream byte; reading overwrites the value and
 * returns this.
 */
package de.cm.osm2po.primitives;

/**
 * A single byte as a Var.
 */
public class VarByte implements Var<VarByte> {

	private byte value;

	public VarByte() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeByte(value);
	}

	@Override
	public VarByte readFromStream(InStream inStream) {
		value = inStream.readByte();
		return this;
	}
}
