package de.cm.osm2po.model;

import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

/**
 * An OSM element as the geo extensions index it: id, clazz, flags and name, stored as a
 * {@link Var}.
 */
public interface OsmObject<T> extends Var<T> {

	public long getId();

	public byte getClazz();

	public int getFlags();

	/**
	 * May be null: OsmNode and OsmRelation return null for no name.
	 */
	public VarString getName();
}
