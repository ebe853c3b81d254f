package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A vertex of the routable graph built from the joined ways.
 */
public class Vertex implements Var<Vertex> {

	public Vertex() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public Vertex readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[C]");
	}
}
