package de.cm.osm2po.primitives;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link OutStream} writing a new file, buffered. Numbers are written high byte first, the
 * write index counts the bytes written since the start of the file.
 */
public class OutStreamDisk implements OutStream {

	private static final int BUF_SIZE = 64 * 1024;

	private OutputStream os;
	private final byte[] buf = new byte[BUF_SIZE];
	private int bufLen;
	private long nFlushed;

	public OutStreamDisk(File file) {
		try {
			os = new FileOutputStream(file);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void flush() {
		try {
			os.write(buf, 0, bufLen);
			// Counts only bytes handed to the file. Buffered bytes are added in getWriteIndex().
			nFlushed += bufLen;
			bufLen = 0;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void writeByte(byte b) {
		// Flushes only when the buffer is full, just before the next byte.
		if (BUF_SIZE == bufLen) {
			flush();
		}
		buf[bufLen++] = b;
	}

	@Override
	public long getWriteIndex() {
		// Includes bytes still in the buffer.
		return nFlushed + bufLen;
	}

	@Override
	public void close() {
		// The remaining buffered bytes must reach the file before it is closed.
		flush();
		try {
			os.close();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
