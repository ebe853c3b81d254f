package de.cm.osm2po.primitives;

/**
 * A sequential target of bytes that {@link Var}s write themselves to.
 */
public interface OutStream {

	public void writeByte(byte b);

	public void writeInt(int i);

	public void writeLong(long l);

	public long getWriteIndex();

	public void close();

}
