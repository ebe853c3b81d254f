package de.cm.osm2po.primitives;

/**
 * Long keys with any number of int values each. Streamed as the entry count, then key and value
 * per entry.
 */
public class LongIntBag implements Var<LongIntBag> {

	private long[] keys;
	private int[] values;
	private int size;

	public LongIntBag() {
		keys = new long[0];
		values = new int[0];
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// The count comes first so that reading can size both arrays before the entries.
		outStream.writeInt(size);
		for (int i = 0; i < size; i++) {
			outStream.writeLong(keys[i]);
			outStream.writeInt(values[i]);
		}
	}

	@Override
	public LongIntBag readFromStream(InStream inStream) {
		// Replaces any content. The arrays are sized exactly to the count read.
		size = inStream.readInt();
		keys = new long[size];
		values = new int[size];
		for (int i = 0; i < size; i++) {
			keys[i] = inStream.readLong();
			values[i] = inStream.readInt();
		}
		return this;
	}
}
