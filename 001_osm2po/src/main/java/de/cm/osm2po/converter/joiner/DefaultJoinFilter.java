package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

/**
 * The join filter used when {@code joinFilter.class} is not set. It keeps every way that the tag
 * resolver found valid.
 */
public class DefaultJoinFilter implements JoinFilter {

	/**
	 * Reads no properties, so the prefix is unused.
	 */
	@Override
	public void open(Config config, String prefix) {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean validate(Way way) {
		return !way.isInvalid();
	}

	@Override
	public void tiledInto(int tileId, boolean written) {
	}

}
