package de.cm.osm2po.primitives;

import java.io.File;

/**
 * A {@link RandomAccess} on a file, opened read-only or writable.
 */
public class RandomAccessDisk implements RandomAccess {

	public RandomAccessDisk(File file, boolean readOnly) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public long getReadIndex() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void setReadIndex(long index) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public boolean isEof() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public byte readByte() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public short readShort() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public int readInt() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public long readLong() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public int readBytes(byte[] buffer) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void skip(long n) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void setWriteIndex(long index) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeByte(byte b) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeInt(int i) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeLong(long l) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeBytes(byte[] buffer, int n) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("[B]");
	}
}
