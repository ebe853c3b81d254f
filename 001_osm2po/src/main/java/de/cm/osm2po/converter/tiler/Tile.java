package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * One tile of the area the tiler cuts the OSM data into, kept by the {@link TileManager}.
 */
public class Tile implements Var<Tile> {

	public Tile() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public Tile readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[C]");
	}
}
