package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

/**
 * The join filter used when {@code joinFilter.class} is not set.
 */
public class DefaultJoinFilter implements JoinFilter {

	@Override
	public void open(Config config, String prefix) {
		throw new UnsupportedOperationException("[D]");
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException("[D]");
	}

	@Override
	public boolean validate(Way way) {
		throw new UnsupportedOperationException("[D]");
	}

	@Override
	public void tiledInto(int tileId, boolean written) {
		throw new UnsupportedOperationException("[D]");
	}

}
