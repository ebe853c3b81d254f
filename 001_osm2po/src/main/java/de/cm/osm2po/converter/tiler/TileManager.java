package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Sorts the extracted nodes into {@link Tile}s for the tiler, takes the counts of written ways
 * and relations, and writes the tile layout to the work directory when tiling is done.
 */
public class TileManager implements Var<TileManager> {

	public TileManager() {
	}

	public TileManager(Config config) {
		throw new UnsupportedOperationException("[C]");
	}

	public void tileNode(OsmNode node) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * Called once after the last node has been tiled.
	 */
	public void closeNodeTiling() {
		throw new UnsupportedOperationException("[C]");
	}

	public void setNumberOfWays(long nWays) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setNumberOfRelations(long nRelations) {
		throw new UnsupportedOperationException("[C]");
	}

	public void writeToFile() {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public TileManager readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[C]");
	}
}
