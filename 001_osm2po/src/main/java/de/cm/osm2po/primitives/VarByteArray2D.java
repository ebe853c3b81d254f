/*
 * Stores a fixed-size grid of bytes addressed as (y, x), checks every get and set against the grid
 * bounds, and serialises it through the Var stream contract. The stream format is the two
 * dimensions as ints followed by sizeY*sizeX raw bytes in row-major order, and readFromStream
 * replaces the grid with one of the size read.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

public class VarByteArray2D implements Var<VarByteArray2D> {

	private byte[][] arr;
	private int sizeY;
	private int sizeX;

	public VarByteArray2D() {
		this(0, 0);
	}

	public VarByteArray2D(int sizeY, int sizeX) {
		arr = new byte[sizeY][sizeX];
		this.sizeY = sizeY;
		this.sizeX = sizeX;
	}

	public int getSizeY() {
		return sizeY;
	}

	public int getSizeX() {
		return sizeX;
	}

	/**
	 * Throws with the valid range in the message; on an empty grid the upper bound shown is -1.
	 */
	private void checkParams(int y, int x) {
		if (y < 0 || y >= sizeY) {
			throw new IllegalArgumentException("y must be in the range of 0 to " + (sizeY - 1));
		}
		if (x < 0 || x >= sizeX) {
			throw new IllegalArgumentException("x must be in the range of 0 to " + (sizeX - 1));
		}
	}

	public void set(int y, int x, byte value) {
		checkParams(y, x);
		arr[y][x] = value;
	}

	public byte get(int y, int x) {
		checkParams(y, x);
		return arr[y][x];
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(sizeY);
		outStream.writeInt(sizeX);
		for (int y = 0; y < sizeY; y++) {
			for (int x = 0; x < sizeX; x++) {
				outStream.writeByte(arr[y][x]);
			}
		}
	}

	@Override
	public VarByteArray2D readFromStream(InStream inStream) {
		sizeY = inStream.readInt();
		sizeX = inStream.readInt();
		// Allocates a fresh grid so the dimensions read always match the array, discarding any
		// earlier contents.
		arr = new byte[sizeY][sizeX];
		for (int y = 0; y < sizeY; y++) {
			for (int x = 0; x < sizeX; x++) {
				arr[y][x] = inStream.readByte();
			}
		}
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (null == obj) {
			return false;
		}
		if (!(obj instanceof VarByteArray2D)) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		VarByteArray2D that = (VarByteArray2D) obj;
		if (this.sizeY != that.sizeY) {
			return false;
		}
		if (this.sizeX != that.sizeX) {
			return false;
		}
		for (int y = 0; y < this.sizeY; y++) {
			for (int x = 0; x < this.sizeX; x++) {
				if (this.arr[y][x] != that.arr[y][x]) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// deepHashCode hashes the byte contents, matching equals, which compares the dimensions
		// and every cell.
		result = prime * result + Arrays.deepHashCode(arr);
		result = prime * result + sizeX;
		result = prime * result + sizeY;
		return result;
	}
	
	/**
	 * Renders rows from the highest y down to 0, so y grows upward, with each cell in binary; for
	 * example value 1 gives "01" and value 5 gives "101".
	 */
	public String debugMatrix() {
		String s = "";
		for (int y = sizeY - 1; y >= 0; y--) {
			if (y < sizeY - 1) {
				s += '\n';
			}
			for (int x = 0; x < sizeX; x++) {
				if (x > 0) {
					s += ' ';
				}
				// Negative bytes widen to int and print as 32 binary digits.
				String bin = Integer.toBinaryString(get(y, x));
				if (bin.length() == 1) {
					bin = '0' + bin;
				}
				s += bin;
			}
		}
		return s;
	}
}
