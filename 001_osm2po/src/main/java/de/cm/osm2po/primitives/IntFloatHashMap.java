package de.cm.osm2po.primitives;

/**
 * A hash map from int keys to float values, as a Var. Streamed as the entry count, then key and
 * value (its int bits) per entry.
 */
public class IntFloatHashMap implements Var<IntFloatHashMap> {

	private int[] keys;
	private float[] values;
	private int size;

	public IntFloatHashMap() {
		keys = new int[0];
		values = new float[0];
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(size);
		for (int i = 0; i < size; i++) {
			outStream.writeInt(keys[i]);
			// Floats travel as their int bits, so -0.0 and NaN come back as such.
			outStream.writeInt(Float.floatToIntBits(values[i]));
		}
	}

	@Override
	public IntFloatHashMap readFromStream(InStream inStream) {
		// Replaces the contents; the arrays are sized exactly to the count read.
		size = inStream.readInt();
		keys = new int[size];
		values = new float[size];
		for (int i = 0; i < size; i++) {
			keys[i] = inStream.readInt();
			values[i] = Float.intBitsToFloat(inStream.readInt());
		}
		return this;
	}
}
