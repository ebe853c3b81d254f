package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

import java.util.Iterator;

/**
 * Reads back the joined-way files of the work directory, one {@link Way} after the other.
 */
public class JoinedWaysIterator implements Iterable<Way> {

	public JoinedWaysIterator(Config config) {
		throw new UnsupportedOperationException("[D]");
	}

	@Override
	public Iterator<Way> iterator() {
		throw new UnsupportedOperationException("[D]");
	}

}
