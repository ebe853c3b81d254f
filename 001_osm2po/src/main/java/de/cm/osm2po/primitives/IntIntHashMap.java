package de.cm.osm2po.primitives;

/**
 * A hash map from int keys to int values, as a Var. Streamed as the entry count, then key and
 * value per entry.
 */
public class IntIntHashMap implements Var<IntIntHashMap> {

	private int[] keys;
	private int[] values;
	private int size;

	public IntIntHashMap() {
		keys = new int[0];
		values = new int[0];
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// Only the first size slots are written, so spare capacity never reaches the stream.
		outStream.writeInt(size);
		for (int i = 0; i < size; i++) {
			outStream.writeInt(keys[i]);
			outStream.writeInt(values[i]);
		}
	}

	@Override
	public IntIntHashMap readFromStream(InStream inStream) {
		// Replaces the contents; keys and values are read in pairs, in the order written.
		size = inStream.readInt();
		keys = new int[size];
		values = new int[size];
		for (int i = 0; i < size; i++) {
			keys[i] = inStream.readInt();
			values[i] = inStream.readInt();
		}
		return this;
	}
}
