package de.cm.osm2po.primitives;

/**
 * A sequential source of bytes that {@link Var}s read themselves from.
 */
public interface InStream {

	public byte readByte();

	public int readInt();

	public long readLong();

	public int readBytes(byte[] buffer);

	public long getReadIndex();

	public boolean isEof();

	public void skip(long n);

	public void close();

}
