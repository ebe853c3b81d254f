package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

/**
 * An OSM node as the tiler extracts it: its position, id, resolved name, clazz, flags, custom
 * value and the level-crossing and barrier marks. POI extensions store and return nodes of this
 * type and attach their transient index.
 * <p>
 * Record: id (VarNum), packed coordinate (long), a byte of presence bits, then only the present
 * parts: clazz (byte), flags and custom (VarNum of the unsigned 32 bits), name (VarString).
 */
public class OsmNode extends LatLon implements OsmObject<LatLon> {

	/**
	 * The HAS bits mark optional parts that follow; the IS bits are the values themselves. All six
	 * must fit the one byte written.
	 */
	private static final int HAS_CLAZZ = 1;
	private static final int HAS_FLAGS = 2;
	private static final int HAS_CUSTOM = 4;
	private static final int HAS_NAME = 8;
	private static final int IS_LEVELCROSSING = 16;
	private static final int IS_BARRIER = 32;

	private long id;
	private VarString name;
	private byte clazz;
	private int flags;
	private int custom;
	private boolean levelCrossing;
	private boolean barrier;

	// Not part of the stream.
	private transient int index;

	public OsmNode() {
	}

	public OsmNode(double lat, double lon) {
		super(lat, lon);
	}

	/**
	 * Also resets the transient index; readFromStream relies on this so absent parts read as 0 or
	 * null rather than the last record's values.
	 */
	public void clear() {
		id = 0;
		lat = 0;
		lon = 0;
		name = null;
		clazz = 0;
		flags = 0;
		custom = 0;
		levelCrossing = false;
		barrier = false;
		index = 0;
	}

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLatLon(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * The name, null if the node has none.
	 */
	@Override
	public VarString getName() {
		return name;
	}

	public void setName(VarString name) {
		this.name = name;
	}

	@Override
	public byte getClazz() {
		return clazz;
	}

	public void setClazz(byte clazz) {
		this.clazz = clazz;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setCustom(int custom) {
		this.custom = custom;
	}

	public void setLevelCrossing(boolean levelCrossing) {
		this.levelCrossing = levelCrossing;
	}

	public void setBarrier(boolean barrier) {
		this.barrier = barrier;
	}

	/**
	 * Position of this node in the index it was fetched from; not part of the stream.
	 */
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// An empty name is not written and so reads back as null.
		boolean hasName = null != name && name.length() > 0;
		int bits = (0 != clazz ? HAS_CLAZZ : 0) | (0 != flags ? HAS_FLAGS : 0) | (0 != custom ? HAS_CUSTOM : 0)
				| (hasName ? HAS_NAME : 0) | (levelCrossing ? IS_LEVELCROSSING : 0) | (barrier ? IS_BARRIER : 0);
		VarNum.writeUnsigned(id, outStream);
		outStream.writeLong(getCoord());
		outStream.writeByte((byte) bits);
		// Optional parts go in this fixed order; readFromStream reads them in the same order.
		if (0 != clazz) {
			outStream.writeByte(clazz);
		}
		if (0 != flags) {
			// Masked to the unsigned 32 bits: flags 0x80000000 is written as 2147483648 instead of
			// a negative long; reading casts back to the same int bits.
			VarNum.writeUnsigned(flags & 0xFFFFFFFFL, outStream);
		}
		if (0 != custom) {
			VarNum.writeUnsigned(custom & 0xFFFFFFFFL, outStream);
		}
		if (hasName) {
			name.writeToStream(outStream);
		}
	}

	@Override
	public OsmNode readFromStream(InStream inStream) {
		clear();
		id = VarNum.readUnsigned(inStream);
		setCoord(inStream.readLong());
		// Masked so the bits read as 0 to 255.
		int bits = inStream.readByte() & 0xFF;
		if (0 != (bits & HAS_CLAZZ)) {
			clazz = inStream.readByte();
		}
		if (0 != (bits & HAS_FLAGS)) {
			flags = (int) VarNum.readUnsigned(inStream);
		}
		if (0 != (bits & HAS_CUSTOM)) {
			custom = (int) VarNum.readUnsigned(inStream);
		}
		if (0 != (bits & HAS_NAME)) {
			name = new VarString().readFromStream(inStream);
		}
		// These two carry no payload; the bit alone is the value.
		levelCrossing = 0 != (bits & IS_LEVELCROSSING);
		barrier = 0 != (bits & IS_BARRIER);
		return this;
	}
}
