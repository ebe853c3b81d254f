package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A turn restriction, built from a relation of main clazz -128 when the graph is built.
 */
public class Restriction implements Var<Restriction> {

	public Restriction() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public Restriction readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[C]");
	}
}
