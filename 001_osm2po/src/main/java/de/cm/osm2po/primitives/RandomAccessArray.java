package de.cm.osm2po.primitives;

/**
 * Bytes held in an array for access at any position, as a Var: streamed as a
 * {@link VarByteArray}.
 */
public class RandomAccessArray extends VarByteArray {

	public RandomAccessArray() {
	}

	@Override
	public RandomAccessArray readFromStream(InStream inStream) {
		// Returns this as its own type instead of VarByteArray.
		super.readFromStream(inStream);
		return this;
	}
}
