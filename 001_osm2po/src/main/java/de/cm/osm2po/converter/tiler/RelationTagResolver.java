package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;

/**
 * Turns the tags of one OSM relation at a time into the relation's attributes. The tiler calls
 * onTags with the relation id, then onTag for each tag, then onTagsComplete, and reads the
 * results; a main clazz of -128 marks a turn restriction. The class is set in Config
 * ("relationTagResolver.class").
 */
public interface RelationTagResolver {

	void open(Config config);

	void close();

	/**
	 * Starts a new relation. State from the previous one is dropped.
	 */
	void onTags(long id);

	void onTag(String key, String value);

	void onTagsComplete();

	boolean isValid();

	String getName();

	/**
	 * The upper four bits give the main clazz, -128 for a turn restriction.
	 */
	byte getClazz();

	int getFlags();
}
