package de.cm.osm2po.primitives;

/**
 * A two-dimensional array of boolean pairs, as a Var. Streamed as sizeY, sizeX, then two
 * row-major bits per cell as a {@link BooleanArray}.
 */
public class DoubleBooleanArray2D implements Var<DoubleBooleanArray2D> {

	private int sizeY;
	private int sizeX;
	private BooleanArray bits;

	public DoubleBooleanArray2D() {
		bits = new BooleanArray();
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(sizeY);
		outStream.writeInt(sizeX);
		bits.writeToStream(outStream);
	}

	@Override
	public DoubleBooleanArray2D readFromStream(InStream inStream) {
		sizeY = inStream.readInt();
		sizeX = inStream.readInt();
		bits = new BooleanArray().readFromStream(inStream);
		return this;
	}
}
