package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;
import java.io.File;

/**
 * An index of objects by their position: built from pushed objects with a temporary file in a work
 * directory and written to a stream, then read back by position from a {@link RandomAccess}.
 *
 * @param <T> the type of the indexed objects
 */
public class IndexRaw<T> {

	public IndexRaw() {
		throw new UnsupportedOperationException("[B]");
	}

	public void create(File workDir, Log log) {
		throw new UnsupportedOperationException("[B]");
	}

	public int push(T obj) {
		throw new UnsupportedOperationException("[B]");
	}

	public int getIndexSize() {
		throw new UnsupportedOperationException("[B]");
	}

	public void build(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	public void connect(RandomAccess ra) {
		throw new UnsupportedOperationException("[B]");
	}

	public T fetch(int index, T obj) {
		throw new UnsupportedOperationException("[B]");
	}
}
