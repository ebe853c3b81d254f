package de.cm.osm2po.primitives;

/**
 * An array of ints as a Var, e.g. the ids stored under a dictionary name: the length as an
 * unsigned {@link VarNum}, then the ints.
 */
public class VarIntArray implements Var<VarIntArray> {

	private int[] ints;

	public VarIntArray() {
		ints = new int[0];
	}

	public int[] getInts() {
		return ints;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// Only the length is compact. Each int takes four bytes, e.g. three ints take 1 + 12 = 13
		// bytes.
		VarNum.writeUnsigned(ints.length, outStream);
		for (int i : ints) {
			outStream.writeInt(i);
		}
	}

	@Override
	public VarIntArray readFromStream(InStream inStream) {
		// The prefix sizes the array before its ints are read.
		ints = new int[(int) VarNum.readUnsigned(inStream)];
		for (int i = 0; i < ints.length; i++) {
			ints[i] = inStream.readInt();
		}
		return this;
	}
}
