package de.cm.osm2po.primitives;

/**
 * A value that can be copied and reset for reuse.
 */
public interface Proto<T> {

	public T copy();

	/**
	 * Both methods return T, so a call can be assigned or chained.
	 */
	public T clear();
}
