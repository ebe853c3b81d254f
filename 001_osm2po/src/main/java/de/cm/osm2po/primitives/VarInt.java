/*
 * Holds one int, written and read through the stream's own int methods. Reading replaces the held
 * value and returns this instance.
 */
package de.cm.osm2po.primitives;

/**
 * A single int as a Var.
 */
public class VarInt implements Var<VarInt> {

	private int value;

	public VarInt() {
	}

	public VarInt(int value) {
		this.value = value;
	}

	public int getInt() {
		return value;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(value);
	}

	@Override
	public VarInt readFromStream(InStream inStream) {
		value = inStream.readInt();
		return this;
	}
}
