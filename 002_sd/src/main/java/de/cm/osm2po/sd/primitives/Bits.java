/*
 * Stores shorts, ints and longs at an offset in a byte array, high byte first; putLong writes its
 * upper int, then its lower int four bytes further on.
 */
package de.cm.osm2po.sd.primitives;

/**
 * Puts numbers into byte arrays, high byte first.
 */
public class Bits {

	public static void putShort(byte[] buffer, int offset, short s) {
		buffer[offset] = (byte) (s >>> 8);
		buffer[offset + 1] = (byte) s;
	}

	public static void putInt(byte[] buffer, int offset, int i) {
		buffer[offset] = (byte) (i >>> 24);
		buffer[offset + 1] = (byte) (i >>> 16);
		buffer[offset + 2] = (byte) (i >>> 8);
		buffer[offset + 3] = (byte) i;
	}

	public static void putLong(byte[] buffer, int offset, long l) {
		putInt(buffer, offset, (int) (l >>> 32));
		putInt(buffer, offset + 4, (int) l);
	}
}
