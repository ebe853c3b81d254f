package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Packs one boolean per bit into 32-bit ints; index idx lives in word idx / 32 at bit idx % 32.
 */
public class BooleanArray implements Var<BooleanArray> {

    private int[] bits;

    /**
     * Empty instance, to be filled by readFromStream; also needed by VarTypeDesk.
     */
    public BooleanArray() {
    }

    public BooleanArray(int capacity) {
        // Rounds up to whole words, e.g. capacity 33 gives (33 + 31) >>> 5 = 2 ints, 0 gives none.
        this.bits = new int[capacity + 31 >>> 5];
    }

    public final void set(int idx, boolean bit) {
        int arrIdx = idx >>> 5;
        // Same as idx % 32: idx 37 maps to word 1, bit 5.
        int bitIdx = (idx - (arrIdx << 5));
        int bitVal = 1 << bitIdx;
        int intVal = bits[arrIdx];
        if (bit) {
            intVal |= bitVal;
        } else {
            intVal &= ~bitVal;
        }
        bits[arrIdx] = intVal;
    }

    public final boolean get(int idx) {
        int arrIdx = idx >>> 5;
        int bitIdx = (idx - (arrIdx << 5));
        int bitVal = 1 << bitIdx;
        return (bits[arrIdx] & bitVal) != 0;
    }

    public BooleanArray copy() {
        BooleanArray ba = new BooleanArray();
        // The copy owns its own array, so later set calls on either object do not affect the
        // other.
        ba.bits = Arrays.copyOf(bits, bits.length);
        return ba;
    }

    /**
     * Streamed as the number of words, then the words; an instance never sized counts as none.
     */
    @Override
    public void writeToStream(OutStream outStream) {
        int n = (null == bits) ? 0 : bits.length;
        outStream.writeInt(n);
        for (int i = 0; i < n; i++) {
            outStream.writeInt(bits[i]);
        }
    }

    @Override
    public BooleanArray readFromStream(InStream inStream) {
        bits = new int[inStream.readInt()];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = inStream.readInt();
        }
        return this;
    }

}
