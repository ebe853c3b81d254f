package de.cm.osm2po.primitives;

/**
 * Holder of one Var of any registered type, e.g. a bean loaded from a file and shared by name
 * through the config.
 */
public class VarBean implements Var<VarBean> {

	public VarBean() {
	}

	public VarBean(Var<?> var) {
		throw new UnsupportedOperationException("[B]");
	}

	public Var<?> get() {
		throw new UnsupportedOperationException("[B]");
	}

	public void clear() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public VarBean readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
