package de.cm.osm2po.primitives;

/**
 * Bytes read from any position: the read index can be set, and reads move it on.
 */
public interface RandomRead {

	public long getReadIndex();

	public void setReadIndex(long index);

	public boolean isEof();

	public byte readByte();

	public short readShort();

	public int readInt();

	public long readLong();

	public int readBytes(byte[] buffer);

	public void skip(long n);

	public void close();

}
