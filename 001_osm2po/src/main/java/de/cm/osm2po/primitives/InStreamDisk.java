package de.cm.osm2po.primitives;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InStream} reading a file from its start. Numbers are read high byte first, the read
 * index counts the bytes read or skipped since the start of the file.
 */
public class InStreamDisk implements InStream {

	private static final int BUF_SIZE = 64 * 1024;

	private InputStream is;
	private final byte[] buf = new byte[BUF_SIZE];
	private int bufPos;
	private int bufLen;
	/**
	 * File offset of buf[0]; plus bufPos it gives the read index.
	 */
	private long bufStart;

	public InStreamDisk(File file) {
		try {
			is = new FileInputStream(file);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Refills the buffer when it is used up; false at the end of the file.
	 */
	private boolean fill() {
		if (bufPos < bufLen) {
			return true;
		}
		try {
			// The bytes just used move the buffer's start forward before the buffer is written
			// over.
			bufStart += bufLen;
			bufPos = 0;
			bufLen = 0;
			int n = is.read(buf, 0, BUF_SIZE);
			// read returns -1 at the end of the file; bufLen then stays 0 and fill returns false.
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
	public byte readByte() {
		if (!fill()) {
			throw new RuntimeException("Read beyond end of file");
		}
		return buf[bufPos++];
	}

	/**
	 * Fills the buffer as far as the file allows.
	 * @return the number of bytes read, less than the buffer's length only at the end of the file
	 */
	@Override
	public int readBytes(byte[] buffer) {
		int n = 0;
		while (n < buffer.length && fill()) {
			// Takes at most what is left in the caller's array and in the buffer.
			int len = Math.min(buffer.length - n, bufLen - bufPos);
			System.arraycopy(buf, bufPos, buffer, n, len);
			bufPos += len;
			n += len;
		}
		return n;
	}

	@Override
	public long getReadIndex() {
		return bufStart + bufPos;
	}

	@Override
	public boolean isEof() {
		return !fill();
	}

	@Override
	public void skip(long n) {
		long inBuf = Math.min(n, bufLen - bufPos);
		bufPos += (int) inBuf;
		// The rest is skipped in the file, past the buffered bytes; bufPos stays at bufLen, so the
		// next fill and getReadIndex still add up.
		long left = n - inBuf;
		try {
			while (left > 0) {
				long skipped = is.skip(left);
				// Stops at the end of the file; the skip then falls short without an error.
				if (skipped <= 0) {
					break;
				}
				left -= skipped;
				bufStart += skipped;
			}
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		try {
			is.close();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
