/*
 * Keeps bytes in memory in 64K pages that are addressed by index >>> 16 and index & 0xffff. A page
 * is created on its first write, and only the page table is copied when it grows. Reads are
 * bounded by size, which is the highest write index so far.
 */
package de.cm.osm2po.primitives;

/**
 * A {@link RandomAccess} on bytes held in memory, growing as they are written. The bytes live in
 * pages of 64K, so growing never copies what is already held. Read and write indices are
 * separate; numbers are high byte first.
 */
public class RandomAccessMemory implements RandomAccess {

	private static final int PAGE_BITS = 16;
	private static final int PAGE_SIZE = 1 << PAGE_BITS;
	private static final int PAGE_MASK = PAGE_SIZE - 1;

	private byte[][] pages;
	/**
	 * One past the highest byte written; reads stop here.
	 */
	private long size;
	private long readIndex;
	private long writeIndex;

	public RandomAccessMemory() {
		pages = new byte[16][];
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
		return readIndex >= size;
	}

	@Override
	public byte readByte() {
		if (readIndex >= size) {
			throw new RuntimeException("Read beyond end of data");
		}
		// For example, read index 70000 maps to page 1 at offset 4464.
		byte b = pages[(int) (readIndex >>> PAGE_BITS)][(int) readIndex & PAGE_MASK];
		readIndex++;
		return b;
	}

	@Override
	public int readBytes(byte[] buffer) {
		int n = 0;
		while (n < buffer.length && readIndex < size) {
			int from = (int) readIndex & PAGE_MASK;
			// Each copy is bounded by the room left in the buffer, the end of the page and size,
			// so no copy crosses a page.
			int len = (int) Math.min(Math.min(buffer.length - n, PAGE_SIZE - from), size - readIndex);
			System.arraycopy(pages[(int) (readIndex >>> PAGE_BITS)], from, buffer, n, len);
			readIndex += len;
			n += len;
		}
		return n;
	}

	@Override
	public void skip(long n) {
		readIndex += n;
	}

	/**
	 * Releases the bytes.
	 */
	@Override
	public void close() {
		clear();
	}

	private byte[] page(long index) {
		int p = (int) (index >>> PAGE_BITS);
		if (p >= pages.length) {
			// The table grows to at least p + 1 entries, and to double its length otherwise.
			byte[][] newPages = new byte[Math.max(p + 1, pages.length * 2)][];
			System.arraycopy(pages, 0, newPages, 0, pages.length);
			pages = newPages;
		}
		if (null == pages[p]) {
			pages[p] = new byte[PAGE_SIZE];
		}
		return pages[p];
	}

	@Override
	public void writeBytes(byte[] buffer, int n) {
		int done = 0;
		while (done < n) {
			int to = (int) writeIndex & PAGE_MASK;
			int len = Math.min(n - done, PAGE_SIZE - to);
			System.arraycopy(buffer, done, page(writeIndex), to, len);
			writeIndex += len;
			done += len;
		}
		// size only grows; rewriting earlier bytes leaves it unchanged.
		if (writeIndex > size) {
			size = writeIndex;
		}
	}

	@Override
	public void clear() {
		// Dropping the page table releases all pages.
		pages = new byte[16][];
		size = 0;
		readIndex = 0;
		writeIndex = 0;
	}
}
