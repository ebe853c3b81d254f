package de.cm.osm2po.primitives;

/**
 * Int keys with any number of long values each.
 */
public class IntLongBag implements Var<IntLongBag> {

	public IntLongBag() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public IntLongBag readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
