package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A way after joining: its nodes with resolved coordinates, its clazz and flags, whether the tag
 * resolver found it invalid, and the relations it belongs to. This is what the join filters
 * validate and what the joined-way files hold.
 */
public class Way implements Var<Way> {

	public Way() {
	}

	public boolean isInvalid() {
		throw new UnsupportedOperationException("[C]");
	}

	public byte getClazz() {
		throw new UnsupportedOperationException("[C]");
	}

	public int getFlags() {
		throw new UnsupportedOperationException("[C]");
	}

	public Node[] getNodes() {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * The relations this way is a member of, or null if it belongs to none.
	 */
	public Membership[] getMemberships() {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public Way readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[C]");
	}
}
