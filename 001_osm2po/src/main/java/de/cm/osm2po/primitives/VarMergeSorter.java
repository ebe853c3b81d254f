package de.cm.osm2po.primitives;

import java.io.File;
import java.util.Iterator;

/**
 * Sorts any number of Vars with the help of temporary files in a work directory: added Vars are
 * sorted in chunks of a given size, and iteration returns all of them in ascending order.
 *
 * @param <T> the type of the sorted Vars
 */
public class VarMergeSorter<T extends Var<T> & Comparable<T>> implements Iterable<T> {

	public VarMergeSorter(int chunkSize, File workDir) {
		throw new UnsupportedOperationException("[B]");
	}

	public void add(T var) {
		throw new UnsupportedOperationException("[B]");
	}

	public void clear() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public Iterator<T> iterator() {
		throw new UnsupportedOperationException("[B]");
	}
}
