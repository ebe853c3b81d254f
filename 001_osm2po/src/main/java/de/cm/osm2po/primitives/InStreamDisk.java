package de.cm.osm2po.primitives;

import java.io.File;

/**
 * An {@link InStream} reading a file from its start.
 */
public class InStreamDisk implements InStream {

	public InStreamDisk(File file) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public byte readByte() {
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
	public long getReadIndex() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public boolean isEof() {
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
}
