package de.cm.osm2po.primitives;

/**
 * A two-dimensional array of boolean pairs, as a Var. Streamed as {@link BooleanArray2D} is, with
 * two row-major bits per cell.
 */
public class DoubleBooleanArray2D extends BooleanArray2D {

	public DoubleBooleanArray2D() {
	}

	@Override
	public DoubleBooleanArray2D readFromStream(InStream inStream) {
		super.readFromStream(inStream);
		// Returned as DoubleBooleanArray2D, so a caller reading one keeps the subtype.
		return this;
	}
}
