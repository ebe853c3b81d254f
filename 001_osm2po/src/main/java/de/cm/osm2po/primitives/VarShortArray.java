package de.cm.osm2po.primitives;

/**
 * An array of shorts as a Var: the length as an unsigned {@link VarNum}, then each short high
 * byte first.
 */
public class VarShortArray implements Var<VarShortArray> {

	private short[] shorts;

	public VarShortArray() {
		shorts = new short[0];
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// The length comes first so the reader can size the array before reading the shorts.
		VarNum.writeUnsigned(shorts.length, outStream);
		for (short s : shorts) {
			outStream.writeByte((byte) (s >>> 8));
			outStream.writeByte((byte) s);
		}
	}

	@Override
	public VarShortArray readFromStream(InStream inStream) {
		shorts = new short[(int) VarNum.readUnsigned(inStream)];
		for (int i = 0; i < shorts.length; i++) {
			// Each byte is masked with 0xff before combining, else a negative low byte would
			// overwrite the high byte through sign extension.
			shorts[i] = (short) ((inStream.readByte() & 0xff) << 8 | (inStream.readByte() & 0xff));
		}
		return this;
	}
}
