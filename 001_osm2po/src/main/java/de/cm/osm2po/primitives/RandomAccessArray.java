package de.cm.osm2po.primitives;

/**
 * Bytes held in an array for access at any position, as a Var: the length as an unsigned
 * {@link VarNum}, then the bytes.
 */
public class RandomAccessArray implements Var<RandomAccessArray> {

	private byte[] bytes;

	public RandomAccessArray() {
		bytes = new byte[0];
	}

	@Override
	public void writeToStream(OutStream outStream) {
		VarNum.writeUnsigned(bytes.length, outStream);
		for (byte b : bytes) {
			outStream.writeByte(b);
		}
	}

	@Override
	public RandomAccessArray readFromStream(InStream inStream) {
		bytes = new byte[(int) VarNum.readUnsigned(inStream)];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = inStream.readByte();
		}
		return this;
	}
}
