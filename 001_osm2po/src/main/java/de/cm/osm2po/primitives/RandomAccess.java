package de.cm.osm2po.primitives;

/**
 * A {@link RandomRead} that can also be written at any position, e.g. the cached data of a graph
 * extension held on disk or in memory.
 */
public interface RandomAccess extends RandomRead {

	public void setWriteIndex(long index);

	public void writeByte(byte b);

	/**
	 * Four bytes, high byte first.
	 */
	public default void writeInt(int i) {
		writeByte((byte) (i >>> 24));
		writeByte((byte) (i >>> 16));
		writeByte((byte) (i >>> 8));
		writeByte((byte) i);
	}

	/**
	 * Eight bytes, high byte first.
	 */
	public default void writeLong(long l) {
		writeInt((int) (l >>> 32));
		writeInt((int) l);
	}

	public void writeBytes(byte[] buffer, int n);

	public void clear();

}
