package de.cm.osm2po.routing;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A segment of a routing result, stored as a registered Var type. It carries no data of its own
 * yet: it writes nothing and reads nothing.
 */
public class RoutingResultSegment implements Var<RoutingResultSegment> {

	public RoutingResultSegment() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
	}

	/**
	 * Reads nothing, matching writeToStream, so the stream stays aligned for the next value.
	 */
	@Override
	public RoutingResultSegment readFromStream(InStream inStream) {
		return this;
	}

}
