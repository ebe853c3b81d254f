package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

/**
 * A way after joining: its nodes with resolved coordinates, its clazz and flags, whether the tag
 * resolver found it invalid, and the relations it belongs to. This is what the join filters
 * validate and what the joined-way files hold.
 * <p>
 * Record: id (VarNum), clazz (byte), flags, kmh and custom (VarNum, flags and custom as unsigned
 * 32 bits), the marks byte of {@link OsmWay}, name (VarString), number of nodes (VarNum) and the
 * {@link Node} records, number of memberships (VarNum) and the {@link Membership} records.
 */
public class Way implements Var<Way> {

	private long id;
	private VarString name;
	private byte clazz;
	private int flags;
	private int kmh;
	private int custom;
	private int marks;
	private Node[] nodes;
	/**
	 * null stands for no membership; setMemberships and readFromStream never leave an empty array
	 * here.
	 */
	private Membership[] memberships;

	public Way() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public VarString getName() {
		return name;
	}

	public void setName(VarString name) {
		this.name = name;
	}

	public boolean isInvalid() {
		return 0 != (marks & OsmWay.INVALID);
	}

	public void setInvalid(boolean invalid) {
		mark(OsmWay.INVALID, invalid);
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

	public void setCustom(int custom) {
		this.custom = custom;
	}

	/**
	 * True for a one-way along the order of the nodes.
	 */
	public boolean isOneWay() {
		return 0 != (marks & OsmWay.ONEWAY);
	}

	public void setOneWay(boolean oneWay) {
		mark(OsmWay.ONEWAY, oneWay);
	}

	public boolean isRoundabout() {
		return 0 != (marks & OsmWay.ROUNDABOUT);
	}

	public void setRoundabout(boolean roundabout) {
		mark(OsmWay.ROUNDABOUT, roundabout);
	}

	public void setPolygon(boolean polygon) {
		mark(OsmWay.POLYGON, polygon);
	}

	public void setLevelCrossing(boolean levelCrossing) {
		mark(OsmWay.LEVELCROSSING, levelCrossing);
	}

	public Node[] getNodes() {
		return nodes;
	}

	/**
	 * The nodes in travel order (for a one-way) with their resolved positions.
	 */
	public void setNodes(Node[] nodes) {
		this.nodes = nodes;
	}

	/**
	 * The relations this way is a member of, or null if it belongs to none.
	 */
	public Membership[] getMemberships() {
		return memberships;
	}

	/**
	 * The relations this way is a member of; null or empty for none.
	 */
	public void setMemberships(Membership[] memberships) {
		// Empty is stored as null, so callers test only for null.
		this.memberships = (null == memberships || 0 == memberships.length) ? null : memberships;
	}

	private void mark(int bit, boolean on) {
		// Sets or clears one bit of the OsmWay marks and leaves the others.
		marks = on ? (marks | bit) : (marks & ~bit);
	}

	@Override
	public void writeToStream(OutStream outStream) {
		VarNum.writeUnsigned(id, outStream);
		// Unlike OsmWay, the attributes come first and there are no refs; the nodes carry their
		// own ids and positions.
		outStream.writeByte(clazz);
		VarNum.writeUnsigned(flags & 0xFFFFFFFFL, outStream);
		VarNum.writeUnsigned(kmh, outStream);
		VarNum.writeUnsigned(custom & 0xFFFFFFFFL, outStream);
		outStream.writeByte((byte) marks);
		(null == name ? VarString.EMPTY : name).writeToStream(outStream);
		// A null nodes array is written as zero nodes and reads back as an empty array, not null.
		int nNodes = null == nodes ? 0 : nodes.length;
		VarNum.writeUnsigned(nNodes, outStream);
		for (int i = 0; i < nNodes; i++) {
			nodes[i].writeToStream(outStream);
		}
		int nMemberships = null == memberships ? 0 : memberships.length;
		VarNum.writeUnsigned(nMemberships, outStream);
		for (int i = 0; i < nMemberships; i++) {
			memberships[i].writeToStream(outStream);
		}
	}

	@Override
	public Way readFromStream(InStream inStream) {
		// Every field is overwritten, memberships too, so a reused Way keeps nothing of its last
		// record.
		id = VarNum.readUnsigned(inStream);
		clazz = inStream.readByte();
		flags = (int) VarNum.readUnsigned(inStream);
		kmh = (int) VarNum.readUnsigned(inStream);
		custom = (int) VarNum.readUnsigned(inStream);
		marks = inStream.readByte() & 0xFF;
		name = new VarString().readFromStream(inStream);
		nodes = new Node[(int) VarNum.readUnsigned(inStream)];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = new Node().readFromStream(inStream);
		}
		int nMemberships = (int) VarNum.readUnsigned(inStream);
		// Reset first so a reused Way with no memberships read returns null, not the old ones.
		memberships = null;
		if (nMemberships > 0) {
			memberships = new Membership[nMemberships];
			for (int i = 0; i < nMemberships; i++) {
				memberships[i] = new Membership().readFromStream(inStream);
			}
		}
		return this;
	}
}
