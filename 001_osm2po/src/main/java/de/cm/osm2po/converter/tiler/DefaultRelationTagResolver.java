package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;

/**
 * The RelationTagResolver that Config uses unless "relationTagResolver.class" names another one: it
 * resolves the tags of relations by the rules of the config file.
 */
public class DefaultRelationTagResolver implements RelationTagResolver {

	public DefaultRelationTagResolver() {
	}

	@Override
	public void open(Config config) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public void onTags(long id) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public void onTag(String key, String value) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public void onTagsComplete() {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public boolean isValid() {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public byte getClazz() {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public int getFlags() {
		throw new UnsupportedOperationException("[C]");
	}
}
