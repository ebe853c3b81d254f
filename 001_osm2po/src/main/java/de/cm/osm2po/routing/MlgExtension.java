package de.cm.osm2po.routing;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarByteArray;
import de.cm.osm2po.primitives.VarNum;

/**
 * The multi-level extension: one level byte per edge index, with the number of levels and the
 * largest raster cell size they were built from. It is a byte array, so readers that only need
 * the levels take it as a {@link VarByteArray}. Written as: byte nLevels, float maxCellSize (int
 * bits), then the level bytes as a VarByteArray writes them.
 */
public class MlgExtension extends VarByteArray {

	private byte nLevels;
	private float maxCellSize;
	/**
	 * Empty rather than null, so a new instance can be written and printed.
	 */
	private byte[] edgeLevels = new byte[0];

	public MlgExtension() {
	}

	/**
	 * @param nLevels number of levels
	 * @param maxCellSize cell size of the highest level
	 * @param edgeLevels level per edge index
	 */
	public MlgExtension(byte nLevels, float maxCellSize, byte[] edgeLevels) {
		this.nLevels = nLevels;
		this.maxCellSize = maxCellSize;
		this.edgeLevels = edgeLevels;
	}

	public byte getNumberOfLevels() {
		return nLevels;
	}

	public float getMaxCellSize() {
		return maxCellSize;
	}

	/**
	 * @return level per edge index
	 */
	@Override
	public byte[] getBytes() {
		return edgeLevels;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeByte(nLevels);
		// The float goes as its int bits; readFromStream reads the same fields in the same order.
		outStream.writeInt(Float.floatToIntBits(maxCellSize));
		VarNum.writeUnsigned(edgeLevels.length, outStream);
		for (byte b : edgeLevels) {
			outStream.writeByte(b);
		}
	}

	@Override
	public MlgExtension readFromStream(InStream inStream) {
		nLevels = inStream.readByte();
		maxCellSize = Float.intBitsToFloat(inStream.readInt());
		// The length prefix must be written with VarNum exactly as read here.
		edgeLevels = new byte[(int) VarNum.readUnsigned(inStream)];
		inStream.readBytes(edgeLevels);
		return this;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + nLevels + " levels, max cell size " + maxCellSize + ", "
				+ edgeLevels.length + " edges";
	}

}
