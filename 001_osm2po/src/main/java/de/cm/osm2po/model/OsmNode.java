package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarString;

/**
 * An OSM node as the tiler extracts it: its position, id, resolved name, clazz, flags, custom
 * value and the level-crossing and barrier marks. POI extensions store and return nodes of this
 * type and attach their transient index.
 */
public class OsmNode extends LatLon implements OsmObject<LatLon> {

	public OsmNode() {
	}

	public OsmNode(double lat, double lon) {
		throw new UnsupportedOperationException("[C]");
	}

	public void clear() {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public long getId() {
		throw new UnsupportedOperationException("[C]");
	}

	public void setId(long id) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setLatLon(double lat, double lon) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public VarString getName() {
		throw new UnsupportedOperationException("[C]");
	}

	public void setName(VarString name) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public byte getClazz() {
		throw new UnsupportedOperationException("[C]");
	}

	public void setClazz(byte clazz) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public int getFlags() {
		throw new UnsupportedOperationException("[C]");
	}

	public void setFlags(int flags) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setCustom(int custom) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setLevelCrossing(boolean levelCrossing) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setBarrier(boolean barrier) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * Position of this node in the index it was fetched from; not part of the stream.
	 */
	public int getIndex() {
		throw new UnsupportedOperationException("[C]");
	}

	public void setIndex(int index) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public OsmNode readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[C]");
	}
}
