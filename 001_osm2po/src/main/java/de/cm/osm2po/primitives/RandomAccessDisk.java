/*
 * Gives file-backed random access through a RandomAccessFile, with independent read and write
 * positions. Reads are served from an 8 KB window that is reloaded whenever the read index leaves
 * it. Writes seek to the write index and empty the window. Every IOException is rethrown
 * unchecked.
 */
package de.cm.osm2po.primitives;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A {@link RandomAccess} on a file, opened read-only or writable. Read and write indices are
 * separate; numbers are high byte first. Reads go through a small buffer, which a write drops.
 */
public class RandomAccessDisk implements RandomAccess {

	private static final int BUF_SIZE = 8 * 1024;

	private RandomAccessFile raf;
	private final byte[] buf = new byte[BUF_SIZE];
	/**
	 * bufStart is the file position of buf[0], and bufLen is the count of valid bytes; a bufLen of
	 * 0 forces the next fill to reload.
	 */
	private long bufStart;
	private int bufLen;
	private long readIndex;
	private long writeIndex;

	public RandomAccessDisk(File file, boolean readOnly) {
		try {
			raf = new RandomAccessFile(file, readOnly ? "r" : "rw");
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private long length() {
		try {
			return raf.length();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Makes the byte at the read index available in the buffer; false at the end of the file.
	 */
	private boolean fill() {
		// Window hit example: with bufStart 8192 and bufLen 8192, read index 10000 lies inside the
		// window at buf offset 1808.
		if (readIndex >= bufStart && readIndex < bufStart + bufLen) {
			return true;
		}
		try {
			bufStart = readIndex;
			bufLen = 0;
			raf.seek(readIndex);
			// At end of file, read returns -1, so bufLen stays 0 and fill reports false.
			int n = raf.read(buf, 0, BUF_SIZE);
			if (n > 0) {
				bufLen = n;
			}
			return bufLen > 0;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public long getReadIndex() {
		return readIndex;
	}

	@Override
	public void setReadIndex(long index) {
		readIndex = index;
	}

	@Override
	public boolean isEof() {
		// The file length is queried on each call, so bytes written past the old end count.
		return readIndex >= length();
	}

	@Override
	public byte readByte() {
		if (!fill()) {
			throw new RuntimeException("Read beyond end of file");
		}
		return buf[(int) (readIndex++ - bufStart)];
	}

	@Override
	public int readBytes(byte[] buffer) {
		int n = 0;
		while (n < buffer.length && fill()) {
			int from = (int) (readIndex - bufStart);
			// Only what is left in the window is copied, and the loop refills it. At end of file
			// the loop stops early and returns a short count.
			int len = Math.min(buffer.length - n, bufLen - from);
			System.arraycopy(buf, from, buffer, n, len);
			readIndex += len;
			n += len;
		}
		return n;
	}

	@Override
	public void skip(long n) {
		// Only the index moves; the next fill reloads if needed.
		readIndex += n;
	}

	@Override
	public void close() {
		try {
			raf.close();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void setWriteIndex(long index) {
		writeIndex = index;
	}

	public void writeByte(byte b) {
		writeBytes(new byte[] {b}, 1);
	}

	public void writeInt(int i) {
		writeBytes(new byte[] {(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i}, 4);
	}

	public void writeLong(long l) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			// For i = 0 the shift is 56, so the top byte lands in b[0].
			b[i] = (byte) (l >>> (56 - 8 * i));
		}
		writeBytes(b, 8);
	}

	@Override
	public void writeBytes(byte[] buffer, int n) {
		try {
			// Emptying the window keeps later reads from returning cached bytes that this write
			// replaced.
			bufLen = 0;
			raf.seek(writeIndex);
			raf.write(buffer, 0, n);
			writeIndex += n;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Empties the file.
	 */
	@Override
	public void clear() {
		try {
			bufLen = 0;
			raf.setLength(0);
			readIndex = 0;
			writeIndex = 0;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
