package de.cm.osm2po.primitives;

/**
 * A {@link RandomRead} that can also be written at any position, e.g. the cached data of a graph
 * extension held on disk or in memory.
 */
public interface RandomAccess extends RandomRead {

	public void setWriteIndex(long index);

	public void writeByte(byte b);

	public void writeInt(int i);

	public void writeLong(long l);

	public void writeBytes(byte[] buffer, int n);

	public void clear();

}
