package de.cm.osm2po.primitives;

import java.io.File;

/**
 * An {@link OutStream} writing a new file.
 */
public class OutStreamDisk implements OutStream {

	public OutStreamDisk(File file) {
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
	public long getWriteIndex() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException("[B]");
	}
}
