package de.cm.osm2po.routing;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * The multi-level extension: one level byte per edge index, with the number of levels and the
 * largest raster cell size they were built from.
 */
public class MlgExtension implements Var<MlgExtension> {

	public MlgExtension() {
	}

	/**
	 * @param nLevels number of levels
	 * @param maxCellSize cell size of the highest level
	 * @param edgeLevels level per edge index
	 */
	public MlgExtension(byte nLevels, float maxCellSize, byte[] edgeLevels) {
		throw new UnsupportedOperationException("[G]");
	}

	public byte getNumberOfLevels() {
		throw new UnsupportedOperationException("[G]");
	}

	public float getMaxCellSize() {
		throw new UnsupportedOperationException("[G]");
	}

	/**
	 * @return level per edge index
	 */
	public byte[] getBytes() {
		throw new UnsupportedOperationException("[G]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[G]");
	}

	@Override
	public MlgExtension readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[G]");
	}

}
