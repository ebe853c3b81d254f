package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A joined way cut at its junctions into the segments that become edges of the graph.
 */
public class SegmentedWay implements Var<SegmentedWay> {

	public SegmentedWay() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public SegmentedWay readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[C]");
	}
}
