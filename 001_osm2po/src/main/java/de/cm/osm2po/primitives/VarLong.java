/*
 * Holds one long, written and read with the stream's long methods; reading replaces the value and
 * returns this.
 */
package de.cm.osm2po.primitives;

/**
 * A single long as a Var.
 */
public class VarLong implements Var<VarLong> {

	private long value;

	public VarLong() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeLong(value);
	}

	@Override
	public VarLong readFromStream(InStream inStream) {
		value = inStream.readLong();
		return this;
	}
}
