package de.cm.osm2po.primitives;

/**
 * A number in a compact form of variable length. The static helpers write and read unsigned values
 * in that form, e.g. the length prefix of a {@link VarString}: seven bits per byte, lowest group
 * first, the high bit set on every byte but the last. All 64 bits are kept, so a negative long
 * takes ten bytes. An instance holds a signed value, written zig-zag encoded so that small
 * negative values stay short.
 */
public class VarNum implements Var<VarNum> {

	private long value;

	public VarNum() {
	}

	public static long readUnsigned(InStream inStream) {
		long value = 0;
		for (int shift = 0;; shift += 7) {
			byte b = inStream.readByte();
			value |= (long) (b & 0x7f) << shift;
			// A clear high bit makes the byte non-negative and marks the last byte.
			if (b >= 0) {
				return value;
			}
		}
	}

	public static void writeUnsigned(long value, OutStream outStream) {
		// Seven bits per byte, lowest first, e.g. 300 is written as 0xAC 0x02.
		while ((value & ~0x7fL) != 0) {
			outStream.writeByte((byte) ((value & 0x7f) | 0x80));
			value >>>= 7;
		}
		outStream.writeByte((byte) value);
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// Zig-zag: 0 becomes 0, -1 becomes 1, 1 becomes 2, -2 becomes 3.
		writeUnsigned((value << 1) ^ (value >> 63), outStream);
	}

	@Override
	public VarNum readFromStream(InStream inStream) {
		long zz = readUnsigned(inStream);
		// Undoes the zig-zag: the low bit restores the sign.
		value = (zz >>> 1) ^ -(zz & 1);
		return this;
	}
}
