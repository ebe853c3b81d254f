package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

import java.util.Arrays;

/**
 * An OSM way as the tiler extracts it: its id, the refs of its nodes in travel order, and the
 * attributes the way tag resolver gives it (name, clazz, flags, speed, custom value, one-way,
 * roundabout, polygon and level-crossing marks, and whether the resolver found it invalid).
 * <p>
 * Record: id, number of refs and the refs (VarNum each), clazz (byte), flags, kmh and custom
 * (VarNum, flags and custom as unsigned 32 bits), a byte of marks (1 one-way, 2 roundabout,
 * 4 polygon, 8 level crossing, 16 invalid), name (VarString).
 */
public class OsmWay implements Var<OsmWay> {

	/**
	 * Bits of the marks byte, also used by Way; they must stay below 256 because marks is written
	 * as one byte.
	 */
	static final int ONEWAY = 1;
	static final int ROUNDABOUT = 2;
	static final int POLYGON = 4;
	static final int LEVELCROSSING = 8;
	static final int INVALID = 16;

	private long id;
	/**
	 * Never of length 0: it starts at 16 and readFromStream replaces it only by a larger array, so
	 * the doubling in addRef always grows it.
	 */
	private long[] refs = new long[16];
	private int nRefs;
	private VarString name;
	private byte clazz;
	private int flags;
	private int kmh;
	private int custom;
	private int marks;

	public OsmWay() {
	}

	public void clear() {
		id = 0;
		// Keeps the refs array; only the count is reset, so stale refs stay behind it.
		nRefs = 0;
		name = null;
		clazz = 0;
		flags = 0;
		kmh = 0;
		custom = 0;
		marks = 0;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Appends a node ref; rejects a ref it cannot take with an IllegalArgumentException: a ref
	 * equal to the one before it, which would give a segment of no length.
	 */
	public void addRef(long ref) {
		// Only a repeat of the directly preceding ref is rejected; a closed way whose last ref
		// equals the first passes. The message shows the id set so far.
		if (nRefs > 0 && refs[nRefs - 1] == ref) {
			throw new IllegalArgumentException("Way " + id + " repeats node " + ref);
		}
		if (nRefs == refs.length) {
			refs = Arrays.copyOf(refs, nRefs * 2);
		}
		refs[nRefs++] = ref;
	}

	public int getRefsSize() {
		return nRefs;
	}

	public long getRef(int idx) {
		return refs[idx];
	}

	/**
	 * Reverses the order of the node refs.
	 */
	public void reverse() {
		// Only the refs move; the one-way mark stays, and since it refers to the stored order, a
		// caller reversing a one-way has to handle that.
		for (int i = 0, j = nRefs - 1; i < j; i++, j--) {
			long tmp = refs[i];
			refs[i] = refs[j];
			refs[j] = tmp;
		}
	}

	public boolean isInvalid() {
		return 0 != (marks & INVALID);
	}

	public void setInvalid(boolean invalid) {
		mark(INVALID, invalid);
	}

	public VarString getName() {
		return name;
	}

	public void setName(VarString name) {
		this.name = name;
	}

	public int getCustom() {
		return custom;
	}

	public void setCustom(int custom) {
		this.custom = custom;
	}

	public byte getClazz() {
		return clazz;
	}

	public void setClazz(byte clazz) {
		this.clazz = clazz;
	}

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

	public boolean isLevelCrossing() {
		return 0 != (marks & LEVELCROSSING);
	}

	public void setLevelCrossing(boolean levelCrossing) {
		mark(LEVELCROSSING, levelCrossing);
	}

	public boolean isRoundabout() {
		return 0 != (marks & ROUNDABOUT);
	}

	public void setRoundabout(boolean roundabout) {
		mark(ROUNDABOUT, roundabout);
	}

	public boolean isPolygon() {
		return 0 != (marks & POLYGON);
	}

	public void setPolygon(boolean polygon) {
		mark(POLYGON, polygon);
	}

	/**
	 * True for a one-way along the stored order of the refs.
	 */
	public boolean isOneWay() {
		return 0 != (marks & ONEWAY);
	}

	public void setOneWay(boolean oneWay) {
		mark(ONEWAY, oneWay);
	}

	private void mark(int bit, boolean on) {
		// Sets or clears one bit and leaves the others.
		marks = on ? (marks | bit) : (marks & ~bit);
	}

	@Override
	public void writeToStream(OutStream outStream) {
		VarNum.writeUnsigned(id, outStream);
		VarNum.writeUnsigned(nRefs, outStream);
		for (int i = 0; i < nRefs; i++) {
			VarNum.writeUnsigned(refs[i], outStream);
		}
		outStream.writeByte(clazz);
		VarNum.writeUnsigned(flags & 0xFFFFFFFFL, outStream);
		VarNum.writeUnsigned(kmh, outStream);
		VarNum.writeUnsigned(custom & 0xFFFFFFFFL, outStream);
		outStream.writeByte((byte) marks);
		(null == name ? VarString.EMPTY : name).writeToStream(outStream);
	}

	@Override
	public OsmWay readFromStream(InStream inStream) {
		clear();
		id = VarNum.readUnsigned(inStream);
		nRefs = (int) VarNum.readUnsigned(inStream);
		// Reuses the array when it is large enough.
		if (refs.length < nRefs) {
			refs = new long[nRefs];
		}
		for (int i = 0; i < nRefs; i++) {
			refs[i] = VarNum.readUnsigned(inStream);
		}
		clazz = inStream.readByte();
		flags = (int) VarNum.readUnsigned(inStream);
		kmh = (int) VarNum.readUnsigned(inStream);
		custom = (int) VarNum.readUnsigned(inStream);
		// Masked so the marks read as 0 to 255.
		marks = inStream.readByte() & 0xFF;
		name = new VarString().readFromStream(inStream);
		return this;
	}
}
