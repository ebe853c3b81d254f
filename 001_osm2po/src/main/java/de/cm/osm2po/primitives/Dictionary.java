package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;
import java.io.File;

/**
 * A sorted dictionary of names, each holding the ids added under it: built with a temporary file in a
 * work directory and written to a stream, then searched by exact name or by position from a
 * {@link RandomAccess}.
 *
 * @param <T> the type of the names
 */
public class Dictionary<T extends Var<T> & Comparable<T>> {

	public Dictionary() {
		throw new UnsupportedOperationException("[B]");
	}

	public void create(File workDir, Log log) {
		throw new UnsupportedOperationException("[B]");
	}

	public void add(int id, T name) {
		throw new UnsupportedOperationException("[B]");
	}

	public void build(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	public void connect(RandomAccess ra) {
		throw new UnsupportedOperationException("[B]");
	}

	public int find(T name) {
		throw new UnsupportedOperationException("[B]");
	}

	public VarKeyVal<T, VarIntArray> fetch(int index, T name) {
		throw new UnsupportedOperationException("[B]");
	}

	public int[] get(T name) {
		throw new UnsupportedOperationException("[B]");
	}
}
