package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;

/**
 * The NodeTagResolver that Config uses unless "nodeTagResolver.class" names another one: it
 * resolves the tags of nodes by the rules of the config file.
 */
public class DefaultNodeTagResolver implements NodeTagResolver {

	public DefaultNodeTagResolver() {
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
	public void onCoordinate(double lat, double lon) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public void onTag(String key, String value) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public void onObj(String key, Object obj) {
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

	@Override
	public int getCustom() {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public boolean isLevelCrossing() {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public boolean isBarrier() {
		throw new UnsupportedOperationException("[C]");
	}
}
