/*
 * Reads big-endian values at int byte positions of a file through a cache of up to nBuffers blocks
 * of 2^bufferSizeBits bytes, with positions counted from offset. getBuffer turns a position into a
 * block index, returns the last-used block at once, else looks the block up in an IntTHashMap. On
 * a miss it loads the block from the file and, once all blocks exist, recycles the oldest one in
 * load order via the ring bufQueue. The multi-byte readers assemble values through readByte, while
 * readStreamable hands an SdEdge the block array and in-block offset.
 */
package de.cm.osm2po.sd.primitives;

import de.cm.osm2po.primitives.IntTHashMap;
import de.cm.osm2po.sd.routing.SdEdge;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;

/**
 * A reader via random access file with a hash based buffer cache.
 */
public class QBufDataFileReader {

    private RandomAccessFile raf;
    private IntTHashMap<byte[]> bufferMap;
    /**
     * Ring of block indexes in load order; once nBuffersUsed is set, queueIdx points at the
     * oldest.
     */
    private int[] bufQueue;
    private int queueIdx;
    private boolean nBuffersUsed;
    private int lastBufIdx;
    private byte[] lastBuf;
    private long offset;
    private int bufferSize;
    private int nBuffers;
    private int idxBits;
    private int idxMask;
    private long fileSize;

    public QBufDataFileReader(File file, long offset, byte bufferSizeBits, int numberOfBuffers) {
        try {
            raf = new RandomAccessFile(file, "r");
            fileSize = raf.length();
            idxBits = bufferSizeBits;
            bufferSize = 1 << idxBits;
            idxMask = bufferSize - 1;
            nBuffers = numberOfBuffers;
            this.offset = offset;
            bufferMap = new IntTHashMap<byte[]>(nBuffers << 1);
            clear();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public void clear() {
        bufferMap.clear();
        bufQueue = new int[nBuffers];
        // -1 matches no block, so the shortcut misses until the first load.
        lastBufIdx = -1;
        lastBuf = null;
        queueIdx = 0;
        nBuffersUsed = false;
    }
    
    public QBufDataFileReader(File file) {
        this(file, 0L, (byte) 10, 1024);
    }

    public void close() {
        try {
            raf.close();
            bufferMap.clear();
            bufQueue = null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] getBuffer(int idx) {
        try {
            if (idx >= fileSize) {
                throw new EOFException();
            }
            // Example with the default 10 bits: position 5000 lies in block 4 at in-block offset
            // 5000 & 1023 = 904.
            int bufIdx = idx >>> idxBits;
            if (lastBufIdx == bufIdx) {
                return lastBuf;
            }
            byte[] buf = bufferMap.get(bufIdx);
            if (null == buf) {
                // all buffers in use: recycle the oldest one
                if (nBuffersUsed) {
                    // This ring slot holds the block loaded nBuffers loads ago; its array is taken
                    // out of the map and refilled for the new block.
                    int delBufIdx = bufQueue[queueIdx];
                    buf = bufferMap.remove(delBufIdx);
                } else {
                    buf = new byte[bufferSize];
                }
                bufQueue[queueIdx++] = bufIdx;
                if (queueIdx == nBuffers) {
                    queueIdx = 0;
                    nBuffersUsed = true;
                }
                bufferMap.put(bufIdx, buf);
                // The block starts at offset plus block index times block size in the file.
                long fptr = bufIdx * bufferSize + offset;
                raf.seek(fptr);
                raf.read(buf);
            }
            lastBufIdx = bufIdx;
            lastBuf = buf;
            return buf;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final byte readByte(int idx) {
        byte[] buf = getBuffer(idx);
        return buf[idx & idxMask];
    }

    public final short readShort(int idx) {
        // Going through readByte for each byte lets a value spanning two blocks be read; most
        // significant byte first.
        return (short) ((readByte(idx + 0) & 0xff) << 8 | readByte(idx + 1) & 0xff);
    }

    public final int readInt(int idx) {
        return (readByte(idx + 0) & 0xff) << 24 | (readByte(idx + 1) & 0xff) << 16 | (readByte(idx + 2) & 0xff) << 8
                | (readByte(idx + 3) & 0xff);
    }

    public final long readLong(int idx) {
        return (long) (readByte(idx + 0) & 0xff) << 56 | (long) (readByte(idx + 1) & 0xff) << 48
                | (long) (readByte(idx + 2) & 0xff) << 40 | (long) (readByte(idx + 3) & 0xff) << 32
                | (long) (readByte(idx + 4) & 0xff) << 24 | (long) (readByte(idx + 5) & 0xff) << 16
                | (long) (readByte(idx + 6) & 0xff) << 8 | (long) (readByte(idx + 7) & 0xff);
    }

    public final void readStreamable(int idx, SdEdge streamable) {
        byte[] buf = getBuffer(idx);
        streamable.readFromBytes(buf, idx & idxMask);
    }

}
