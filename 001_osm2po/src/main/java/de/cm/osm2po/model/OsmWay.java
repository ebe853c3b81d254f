package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

/**
 * An OSM way as the tiler extracts it: its id, the refs of its nodes in travel order, and the
 * attributes the way tag resolver gives it (name, clazz, flags, speed, custom value, one-way,
 * roundabout, polygon and level-crossing marks, and whether the resolver found it invalid).
 */
public class OsmWay implements Var<OsmWay> {

	public OsmWay() {
	}

	public void clear() {
		throw new UnsupportedOperationException("[C]");
	}

	public void setId(long id) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * Appends a node ref; rejects a ref it cannot take with an IllegalArgumentException.
	 */
	public void addRef(long ref) {
		throw new UnsupportedOperationException("[C]");
	}

	public int getRefsSize() {
		throw new UnsupportedOperationException("[C]");
	}

	public long getRef(int idx) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * Reverses the order of the node refs.
	 */
	public void reverse() {
		throw new UnsupportedOperationException("[C]");
	}

	public void setInvalid(boolean invalid) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setName(VarString name) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setCustom(int custom) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setClazz(byte clazz) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setFlags(int flags) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setKmh(int kmh) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setLevelCrossing(boolean levelCrossing) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setRoundabout(boolean roundabout) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setPolygon(boolean polygon) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setOneWay(boolean oneWay) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public OsmWay readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[C]");
	}
}
