package de.cm.osm2po.sd.primitives;

/**
 * Puts numbers into byte arrays, high byte first.
 */
public class Bits {

	public static void putShort(byte[] buffer, int offset, short s) {
		throw new UnsupportedOperationException("[B]");
	}

	public static void putInt(byte[] buffer, int offset, int i) {
		throw new UnsupportedOperationException("[B]");
	}

	public static void putLong(byte[] buffer, int offset, long l) {
		throw new UnsupportedOperationException("[B]");
	}
}
