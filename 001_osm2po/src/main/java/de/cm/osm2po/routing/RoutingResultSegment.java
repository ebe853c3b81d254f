package de.cm.osm2po.routing;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A segment of a routing result, stored as a registered Var type.
 */
public class RoutingResultSegment implements Var<RoutingResultSegment> {

	public RoutingResultSegment() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[D]");
	}

	@Override
	public RoutingResultSegment readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[D]");
	}

}
