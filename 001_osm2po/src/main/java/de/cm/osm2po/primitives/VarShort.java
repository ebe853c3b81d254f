package de.cm.osm2po.primitives;

/**
 * A single short as a Var, written high byte first.
 */
public class VarShort implements Var<VarShort> {

	private short value;

	public VarShort() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// The unsigned shift and the cast keep only the high byte, which is written first.
		outStream.writeByte((byte) (value >>> 8));
		outStream.writeByte((byte) value);
	}

	@Override
	public VarShort readFromStream(InStream inStream) {
		// Each byte is masked with 0xff so a low byte of 0x80 or more does not set the high bits.
		value = (short) ((inStream.readByte() & 0xff) << 8 | (inStream.readByte() & 0xff));
		return this;
	}
}
