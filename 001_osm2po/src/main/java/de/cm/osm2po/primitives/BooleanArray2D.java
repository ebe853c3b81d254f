package de.cm.osm2po.primitives;

/**
 * A two-dimensional array of booleans, as a Var. Streamed as sizeY, sizeX, then the row-major bits
 * as a {@link BooleanArray}.
 */
public class BooleanArray2D implements Var<BooleanArray2D> {

	private int sizeY;
	private int sizeX;
	private BooleanArray bits;

	/**
	 * Starts as 0 by 0 with an unsized BooleanArray, which streams as zero words, so a fresh
	 * instance can be written.
	 */
	public BooleanArray2D() {
		bits = new BooleanArray();
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(sizeY);
		outStream.writeInt(sizeX);
		bits.writeToStream(outStream);
	}

	@Override
	public BooleanArray2D readFromStream(InStream inStream) {
		sizeY = inStream.readInt();
		sizeX = inStream.readInt();
		bits = new BooleanArray().readFromStream(inStream);
		return this;
	}
}
