package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;

/**
 * Turns the tags of one OSM way at a time into the way's attributes. The tiler calls onTags with
 * the way id, then onTag and onObj for its data, then onTagsComplete, and reads the results; the
 * class is set in Config ("wayTagResolver.class").
 */
public interface WayTagResolver {

	void open(Config config);

	void close();

	/**
	 * Starts a new way. The results are read after onTagsComplete.
	 */
	void onTags(long id);

	void onTag(String key, String value);

	void onObj(String key, Object obj);

	void onTagsComplete();

	boolean isValid();

	String getName();

	byte getClazz();

	int getFlags();

	int getCustom();

	int getSpeedInKmh();

	boolean isLevelCrossing();

	boolean isRoundabout();

	boolean isPolygon();

	/**
	 * 0 for a way open in both directions, -1 for a one-way against the node order, -2 for a
	 * one-way whose direction is unknown, any other value for a one-way along the node order.
	 */
	int getOneWayType();
}
