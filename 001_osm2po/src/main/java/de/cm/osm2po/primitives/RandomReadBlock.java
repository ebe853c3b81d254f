package de.cm.osm2po.primitives;

public class RandomReadBlock implements RandomRead {

	private RandomRead rr;
	private long offset;
	private long size;
	private long eofIndex;
	
	/**
	 * Create a block of bytes from an existing RandomRead.
	 * Read indices are relative to the start of the block and isEof()
	 * reports true once the end of the block has been reached.
	 * The read position of the underlying RandomRead is set to the block's offset.
	 * 
	 * @param rr The RandomRead to read from.
	 * @param offset The offset where the block starts in the underlying RandomRead.
	 * @param size The size of the block.
	 */
	public RandomReadBlock(RandomRead rr, long offset, long size) {
		this.rr = rr;
		this.offset = offset;
		this.size = size;
		// eofIndex is absolute in the underlying RandomRead, so isEof() and readBytes() compare it
		// against the raw read index, not the block-relative one.
		this.eofIndex = this.offset + this.size;
		this.rr.setReadIndex(this.offset);
	}

	public void close() {
		try {
			rr.close();
		} catch (Exception ignore) {}
	}

	@Override
	public long getReadIndex() {
		// Block-relative position: an underlying index of offset+10 reports 10.
		return rr.getReadIndex() - offset;
	}

	@Override
	public void setReadIndex(long index) {
		rr.setReadIndex(index + offset);
	}

	@Override
	public boolean isEof() {
		// Also honours the underlying EOF, so a block declared larger than its source still
		// terminates.
		return rr.getReadIndex() >= eofIndex || rr.isEof();
	}

	@Override
	public byte readByte() {
		// Single-value reads are not bounded by the block; callers must check isEof() themselves.
		return rr.readByte();
	}

	@Override
	public short readShort() {
		return rr.readShort();
	}

	@Override
	public int readInt() {
		return rr.readInt();
	}

	@Override
	public long readLong() {
		return rr.readLong();
	}

	@Override
	public int readBytes(byte[] buffer) {
        // Remaining bytes in the block, measured before the read moves the index.
        long nMax = eofIndex - rr.getReadIndex();
		int nRead = rr.readBytes(buffer);
		// The underlying read may run past the block end; only the count is clipped to the block,
		// e.g. 3 bytes left and 8 read reports 3.
		return (int)((nMax < nRead) ? nMax : nRead);
	}

	@Override
	public void skip(long n) {
		throw new UnsupportedOperationException();
	}
}
