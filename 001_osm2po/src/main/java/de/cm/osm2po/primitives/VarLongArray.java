package de.cm.osm2po.primitives;

/**
 * An array of longs as a Var: the length as an unsigned {@link VarNum}, then the longs.
 */
public class VarLongArray implements Var<VarLongArray> {

	private long[] longs;

	public VarLongArray() {
		longs = new long[0];
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// Only the length is compact, e.g. two longs take 1 + 16 = 17 bytes.
		VarNum.writeUnsigned(longs.length, outStream);
		for (long l : longs) {
			outStream.writeLong(l);
		}
	}

	@Override
	public VarLongArray readFromStream(InStream inStream) {
		longs = new long[(int) VarNum.readUnsigned(inStream)];
		for (int i = 0; i < longs.length; i++) {
			longs[i] = inStream.readLong();
		}
		return this;
	}
}
