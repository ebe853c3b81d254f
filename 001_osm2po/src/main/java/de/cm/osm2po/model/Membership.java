/*
 * Holds one entry of a membership in a relation: the relation's id, clazz, flags and name, plus a
 * role and an order, and reads and writes it in a compact binary form. writeToStream always writes
 * id and order, then a byte of presence bits, then only the optional fields that are nonzero or
 * non-empty. readFromStream clears first and reads a field only when its bit is set, so absent
 * fields come back as 0 or null.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

public class Membership implements OsmObject<Membership> {
	
	/**
	 * Presence bits in the flag byte, one per optional field, in the order those fields follow it.
	 */
	private static final int INTERN_FLAG_HASCLAZZ = 1;
	private static final int INTERN_FLAG_HASROLE = 2;
	private static final int INTERN_FLAG_HASFLAGS = 4;
	private static final int INTERN_FLAG_HASNAME = 8;
	
	private long id;
	private byte clazz;	
	private byte role;
	private int order;
	private int flags;
	private VarString name;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public byte getClazz() {
		return clazz;
	}

	@Override
	public int getFlags() {
		return flags;
	}
	
	@Override
	public VarString getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

	public byte getRole() {
		return role;
	}
	
	public Membership() {
	}

	/**
	 * Takes id, clazz, flags and name from the relation; a null name stays null.
	 */
	public Membership(byte role, int order, OsmRelation osmRelation) {
		this.id = osmRelation.getId();
		this.role = role;
		this.order = order;
		this.clazz = osmRelation.getClazz();
		this.flags = osmRelation.getFlags();
		VarString name = osmRelation.getName();
		if (name != null) {
			this.name = name.copy();
		}
	}

	public void clear() {
		id = 0;
		role = 0;
		order = 0;
		clazz = 0;
		flags = 0;
		name = null;
	}

	@Override
	public String toString() {
		return "Id:" + id + " Name:" + (null == name ? "null" : ("\"" + name + "\""))
				+ " Clazz:" + clazz + " Order:" + order + " Role:" + role + " Flags:" + flags;
	}

	@Override
	public Membership readFromStream(InStream inStream) {
		clear();
		this.id = VarNum.readUnsigned(inStream);
		this.order = (int) VarNum.readUnsigned(inStream);
		// Masking to 0-255 reads the flag byte as unsigned.
		int internFlags = inStream.readByte() & 0x000000FF;
		if ((internFlags & INTERN_FLAG_HASCLAZZ) != 0) {
			this.clazz = inStream.readByte();
		}
		if ((internFlags & INTERN_FLAG_HASROLE) != 0) {
			this.role = inStream.readByte();
		}
		if ((internFlags & INTERN_FLAG_HASFLAGS) != 0) {
			this.flags = (int) VarNum.readUnsigned(inStream);
		}
		if ((internFlags & INTERN_FLAG_HASNAME) != 0) {
			this.name = new VarString();
			this.name.readFromStream(inStream);
		}
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		int internFlags = 0;
		boolean hasClazz = clazz != 0;
		if (hasClazz) {
			internFlags = internFlags | INTERN_FLAG_HASCLAZZ;
		}
		boolean hasRole = role != 0;
		if (hasRole) {
			internFlags = internFlags | INTERN_FLAG_HASROLE;
		}
		boolean hasFlags = flags != 0;
		if (hasFlags) {
			internFlags = internFlags | INTERN_FLAG_HASFLAGS;
		}
		// An empty name is not written, so it reads back as null.
		boolean hasName = null!=name && name.length() > 0;
		if (hasName) {
			internFlags = internFlags | INTERN_FLAG_HASNAME;
		}
		VarNum.writeUnsigned(id, outStream);
		VarNum.writeUnsigned(order, outStream);
		outStream.writeByte((byte)internFlags);
		if (hasClazz) {
			outStream.writeByte(clazz);
		}
		if (hasRole) {
			outStream.writeByte(role);
		}
		if (hasFlags) {
			VarNum.writeUnsigned(flags, outStream);
		}
		if (hasName) {
			name.writeToStream(outStream);
		}
	}

}
