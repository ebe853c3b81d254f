package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarString;

/**
 * An OSM relation as the tiler extracts it: its id, its members, and the name, clazz and flags
 * the relation tag resolver gives it. A main clazz of -128 marks a turn restriction.
 */
public class OsmRelation implements OsmObject<OsmRelation> {

	/**
	 * One member of a relation: its type and role as codes and the ref of the member element.
	 * Type 1 is a node and type 2 a way.
	 */
	public static class Member {

		public byte getType() {
			throw new UnsupportedOperationException("[C]");
		}

		public long getRef() {
			throw new UnsupportedOperationException("[C]");
		}

		public byte getRole() {
			throw new UnsupportedOperationException("[C]");
		}
	}

	public OsmRelation() {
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

	@Override
	public VarString getName() {
		throw new UnsupportedOperationException("[C]");
	}

	public void setName(VarString name) {
		throw new UnsupportedOperationException("[C]");
	}

	public void setInvalid(boolean invalid) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * Adds a member given by its OSM type ("node", "way", "relation"), ref and role.
	 */
	public void addMember(String type, long ref, String role) {
		throw new UnsupportedOperationException("[C]");
	}

	public Member[] getMembers() {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public OsmRelation readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[C]");
	}
}
