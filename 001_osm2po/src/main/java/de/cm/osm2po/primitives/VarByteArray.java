package de.cm.osm2po.primitives;

/**
 * An array of bytes as a Var: the length as an unsigned {@link VarNum}, then the bytes.
 */
public class VarByteArray implements Var<VarByteArray> {

	private byte[] bytes;

	public VarByteArray() {
		bytes = new byte[0];
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// A short array has a one-byte prefix, e.g. length 100 takes one byte and 200 takes two.
		VarNum.writeUnsigned(bytes.length, outStream);
		for (byte b : bytes) {
			outStream.writeByte(b);
		}
	}

	@Override
	public VarByteArray readFromStream(InStream inStream) {
		// The prefix sizes the array before its bytes are read.
		bytes = new byte[(int) VarNum.readUnsigned(inStream)];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = inStream.readByte();
		}
		return this;
	}
}
