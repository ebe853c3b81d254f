package de.cm.osm2po.primitives;

/**
 * Long keys with any number of int values each.
 */
public class LongIntBag implements Var<LongIntBag> {

	public LongIntBag() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public LongIntBag readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
