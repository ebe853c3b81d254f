package de.cm.osm2po.primitives;

/**
 * Int keys with any number of long values each. Streamed as the entry count, then key and value
 * per entry.
 */
public class IntLongBag implements Var<IntLongBag> {

	private int[] keys;
	private long[] values;
	private int size;

	public IntLongBag() {
		keys = new int[0];
		values = new long[0];
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(size);
		for (int i = 0; i < size; i++) {
			outStream.writeInt(keys[i]);
			// Each entry takes 12 bytes: a 4-byte key and an 8-byte value.
			outStream.writeLong(values[i]);
		}
	}

	@Override
	public IntLongBag readFromStream(InStream inStream) {
		// Keys and values are parallel arrays sized to the count read.
		size = inStream.readInt();
		keys = new int[size];
		values = new long[size];
		for (int i = 0; i < size; i++) {
			keys[i] = inStream.readInt();
			values[i] = inStream.readLong();
		}
		return this;
	}
}
