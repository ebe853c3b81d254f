package de.cm.osm2po.primitives;

/**
 * Bytes read from any position: an {@link InStream} whose read index can be set, and reads move it
 * on.
 */
public interface RandomRead extends InStream {

	public void setReadIndex(long index);

	/**
	 * Two bytes, high byte first.
	 */
	public default short readShort() {
		// Java evaluates the left operand first, so the first byte is the high one. The masks stop
		// sign extension.
		return (short) ((readByte() & 0xff) << 8 | (readByte() & 0xff));
	}

}
