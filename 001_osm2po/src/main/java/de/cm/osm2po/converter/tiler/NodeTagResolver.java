package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;

/**
 * Turns the tags of one OSM node at a time into the node's attributes. The tiler calls onTags
 * with the node id, then onCoordinate, onTag and onObj for its data, then onTagsComplete, and
 * reads the results; the class is set in Config ("nodeTagResolver.class").
 */
public interface NodeTagResolver {

	void open(Config config);

	void close();

	/**
	 * Starts a new node. The resolver drops what it kept for the previous one.
	 */
	void onTags(long id);

	/**
	 * The node's position, which the resolver may overwrite.
	 */
	void onCoordinate(double lat, double lon);

	void onTag(String key, String value);

	void onObj(String key, Object obj);

	void onTagsComplete();

	/**
	 * Read only after onTagsComplete.
	 */
	boolean isValid();

	String getName();

	byte getClazz();

	int getFlags();

	int getCustom();

	boolean isLevelCrossing();

	boolean isBarrier();
}
