package de.cm.osm2po.primitives;

/**
 * A sequential target of bytes that {@link Var}s write themselves to.
 */
public interface OutStream {

	public void writeByte(byte b);

	/**
	 * Four bytes, high byte first.
	 */
	public default void writeInt(int i) {
		// High byte first, e.g. 0x01020304 is written as 01 02 03 04.
		writeByte((byte) (i >>> 24));
		writeByte((byte) (i >>> 16));
		writeByte((byte) (i >>> 8));
		writeByte((byte) i);
	}

	/**
	 * Eight bytes, high byte first.
	 */
	public default void writeLong(long l) {
		// The high int comes first, so all eight bytes are high byte first.
		writeInt((int) (l >>> 32));
		writeInt((int) l);
	}

	public long getWriteIndex();

	public void close();

}
