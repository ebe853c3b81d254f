package de.cm.osm2po.primitives;

/**
 * A {@link RandomRead} that can also be written, e.g. the cached data of a graph
 * extension held on disk or in memory.
 */
public interface RandomAccess extends RandomRead {

	/**
	 * Writes the first n bytes of buffer at the write index.
	 */
	public void writeBytes(byte[] buffer, int n);

	/**
	 * Both implementations also reset the read and write indices.
	 */
	public void clear();

}
