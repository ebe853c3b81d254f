package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

/**
 * An edge of the routable graph: one segment of a joined way between two vertices. The graph
 * file keeps one such record per segment; its id is the id of the forward edge (odd, highest bit
 * set for a one-way), the reverse edge has the id + 1. The geometry runs from source to target.
 */
public class Edge implements Var<Edge> {

	private int id;
	private int sourceId;
	private int targetId;
	private long wayId;
	private int flags;
	private int kmh;
	private float km;
	private VarString name;
	private LatLons geometry;

	public Edge() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public int getTargetId() {
		return targetId;
	}

	public void setTargetId(int targetId) {
		this.targetId = targetId;
	}

	/**
	 * @return the OSM id of the way this segment was cut from
	 */
	public long getWayId() {
		return wayId;
	}

	public void setWayId(long wayId) {
		this.wayId = wayId;
	}

	/**
	 * @return the graph's edge flags: way clazz in the low byte, way flags in bits 16 to 23,
	 *         0x10000000 for a roundabout
	 */
	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getKmh() {
		return kmh;
	}

	public void setKmh(int kmh) {
		this.kmh = kmh;
	}

	public float getKm() {
		return km;
	}

	public void setKm(float km) {
		this.km = km;
	}

	public VarString getName() {
		return name;
	}

	public void setName(VarString name) {
		this.name = name;
	}

	public LatLons getGeometry() {
		return geometry;
	}

	public void setGeometry(LatLons geometry) {
		this.geometry = geometry;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// Fixed-width header in this order, then name and geometry; readFromStream reads the same
		// sequence, so both must change together.
		outStream.writeInt(id);
		outStream.writeInt(sourceId);
		outStream.writeInt(targetId);
		outStream.writeLong(wayId);
		outStream.writeInt(flags);
		outStream.writeInt(kmh);
		// km goes as its raw float bits, so it reads back bit for bit. A null name or geometry is
		// written as an empty one, so after reading neither is null.
		outStream.writeInt(Float.floatToIntBits(km));
		(null == name ? VarString.EMPTY : name).writeToStream(outStream);
		(null == geometry ? new LatLons() : geometry).writeToStream(outStream);
	}

	@Override
	public Edge readFromStream(InStream inStream) {
		// Every field is overwritten, so a reused Edge keeps nothing of its last record.
		id = inStream.readInt();
		sourceId = inStream.readInt();
		targetId = inStream.readInt();
		wayId = inStream.readLong();
		flags = inStream.readInt();
		kmh = inStream.readInt();
		km = Float.intBitsToFloat(inStream.readInt());
		name = new VarString().readFromStream(inStream);
		geometry = new LatLons().readFromStream(inStream);
		return this;
	}
}
