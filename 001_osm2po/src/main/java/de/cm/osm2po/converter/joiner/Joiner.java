package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.Processor;

/**
 * The join step (cmd=j): reads the tiles back, resolves the ways' nodes into joined ways, passes
 * each through the configured {@link JoinFilter} and writes the files that
 * {@link JoinedWaysIterator} reads.
 */
public class Joiner implements Processor {

	@Override
	public void init(Config config) {
		throw new UnsupportedOperationException("[D]");
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("[D]");
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException("[D]");
	}
}
