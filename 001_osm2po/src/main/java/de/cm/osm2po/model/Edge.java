package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * An edge of the routable graph: one segment of a joined way between two vertices.
 */
public class Edge implements Var<Edge> {

	public Edge() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public Edge readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[C]");
	}
}
