package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

import java.util.Arrays;

/**
 * An OSM relation as the tiler extracts it: its id, its members, and the name, clazz and flags
 * the relation tag resolver gives it. A main clazz of -128 marks a turn restriction.
 * <p>
 * Record: id (VarNum), clazz (byte), flags (VarNum of the unsigned 32 bits), invalid (byte 0/1),
 * name (VarString), number of members (VarNum), then per member its type (byte), role (byte) and
 * ref (VarNum).
 */
public class OsmRelation implements OsmObject<OsmRelation> {

	/** Member types: node, way, relation; 0 for any other. */
	private static final byte TYPE_NODE = 1;
	private static final byte TYPE_WAY = 2;
	private static final byte TYPE_RELATION = 3;

	/**
	 * Role codes: 0 for no role, 1 from, 2 to, 3 via (the restriction roles Tiler checks, whose
	 * bits 0x01, 0x02, 0x04 then follow from, via, to), 6 outer and 7 inner (the polygon roles
	 * PolygonBuilder reads), -1 for any other role.
	 */
	private static final byte ROLE_NONE = 0;
	/**
	 * These codes and the type codes are written to the stream as they are, so changing a value
	 * changes the file format.
	 */
	private static final byte ROLE_FROM = 1;
	private static final byte ROLE_TO = 2;
	private static final byte ROLE_VIA = 3;
	private static final byte ROLE_OUTER = 6;
	private static final byte ROLE_INNER = 7;
	private static final byte ROLE_OTHER = -1;

	/**
	 * One member of a relation: its type and role as codes and the ref of the member element.
	 * Type 1 is a node and type 2 a way.
	 */
	public static class Member {

		private byte type;
		private long ref;
		private byte role;

		private Member(byte type, long ref, byte role) {
			this.type = type;
			this.ref = ref;
			this.role = role;
		}

		public byte getType() {
			return type;
		}

		public long getRef() {
			return ref;
		}

		public byte getRole() {
			return role;
		}
	}

	private long id;
	private byte clazz;
	private int flags;
	private VarString name;
	private boolean invalid;
	/**
	 * Kept across clear(); only the first nMembers slots are valid, later ones may hold members of
	 * an earlier record.
	 */
	private Member[] members = new Member[0];
	private int nMembers;

	public OsmRelation() {
	}

	public void clear() {
		id = 0;
		clazz = 0;
		flags = 0;
		name = null;
		invalid = false;
		nMembers = 0;
	}

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	/**
	 * The name, null if the relation has none.
	 */
	@Override
	public VarString getName() {
		return name;
	}

	public void setName(VarString name) {
		this.name = name;
	}

	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	/**
	 * Adds a member given by its OSM type ("node", "way", "relation"), ref and role.
	 */
	public void addMember(String type, long ref, String role) {
		// Type names match case-sensitively; any other type becomes 0.
		byte typeCode = "node".equals(type) ? TYPE_NODE
				: "way".equals(type) ? TYPE_WAY : "relation".equals(type) ? TYPE_RELATION : 0;
		addMember(typeCode, ref, roleCodeOf(role));
	}

	private void addMember(byte type, long ref, byte role) {
		if (nMembers == members.length) {
			// Math.max gives 8 on the first growth from the empty array; after that it doubles: 8,
			// 16, 32.
			members = Arrays.copyOf(members, Math.max(8, nMembers * 2));
		}
		members[nMembers++] = new Member(type, ref, role);
	}

	private static byte roleCodeOf(String role) {
		// Matching is case-sensitive, so "Outer" becomes -1 like any unknown role.
		if (null == role || role.isEmpty()) {
			return ROLE_NONE;
		}
		switch (role) {
			case "from": return ROLE_FROM;
			case "via": return ROLE_VIA;
			case "to": return ROLE_TO;
			case "outer": return ROLE_OUTER;
			case "inner": return ROLE_INNER;
			default: return ROLE_OTHER;
		}
	}

	/**
	 * The members in their order of the relation.
	 */
	public Member[] getMembers() {
		// Trimmed copy, so callers never see stale slots; the Member objects are shared but have
		// no setters.
		return Arrays.copyOf(members, nMembers);
	}

	@Override
	public void writeToStream(OutStream outStream) {
		VarNum.writeUnsigned(id, outStream);
		outStream.writeByte(clazz);
		// Same unsigned 32-bit form as in OsmNode; reading casts back to the int bits.
		VarNum.writeUnsigned(flags & 0xFFFFFFFFL, outStream);
		outStream.writeByte((byte) (invalid ? 1 : 0));
		(null == name ? VarString.EMPTY : name).writeToStream(outStream);
		VarNum.writeUnsigned(nMembers, outStream);
		for (int i = 0; i < nMembers; i++) {
			Member member = members[i];
			outStream.writeByte(member.type);
			outStream.writeByte(member.role);
			VarNum.writeUnsigned(member.ref, outStream);
		}
	}

	@Override
	public OsmRelation readFromStream(InStream inStream) {
		// clear() resets the count, so members are appended from slot 0 and the old array is
		// reused.
		clear();
		id = VarNum.readUnsigned(inStream);
		clazz = inStream.readByte();
		flags = (int) VarNum.readUnsigned(inStream);
		invalid = 0 != inStream.readByte();
		name = new VarString().readFromStream(inStream);
		// A name of length 0 becomes null, so getName keeps its rule of null for none.
		if (0 == name.length()) {
			name = null;
		}
		int n = (int) VarNum.readUnsigned(inStream);
		for (int i = 0; i < n; i++) {
			byte type = inStream.readByte();
			byte role = inStream.readByte();
			// Codes are stored as read, with no mapping back to names.
			addMember(type, VarNum.readUnsigned(inStream), role);
		}
		return this;
	}
}
