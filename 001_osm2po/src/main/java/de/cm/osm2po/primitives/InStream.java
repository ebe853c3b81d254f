package de.cm.osm2po.primitives;

/**
 * A sequential source of bytes that {@link Var}s read themselves from.
 */
public interface InStream {

	public byte readByte();

	/**
	 * Four bytes, high byte first.
	 */
	public default int readInt() {
		// Each byte is masked to 0 to 255 so its sign is not spread over the higher bytes.
		return (readByte() & 0xff) << 24 | (readByte() & 0xff) << 16
				| (readByte() & 0xff) << 8 | (readByte() & 0xff);
	}

	/**
	 * Eight bytes, high byte first.
	 */
	public default long readLong() {
		// The low int is masked so a negative one does not set the upper 32 bits.
		return (long) readInt() << 32 | (readInt() & 0xffffffffL);
	}

	public int readBytes(byte[] buffer);

	public long getReadIndex();

	public boolean isEof();

	public void skip(long n);

	public void close();

}
