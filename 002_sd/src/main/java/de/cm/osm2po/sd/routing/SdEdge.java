package de.cm.osm2po.sd.routing;

import de.cm.osm2po.sd.primitives.Streamable;

import java.io.DataOutput;
import java.io.IOException;

/**
 * One edge record of the compact graph file: 24 bytes holding the first edge index of the target
 * node, the target coordinates, hours and kilometers, the meta byte, the no-turn bits, the level
 * and the flags.
 */
public class SdEdge implements Streamable {

	/** Index of the first edge leaving the target node. */
	public int targetEdgeIdx;
	public float targetLat;
	public float targetLon;
	/** Costs in hours. */
	public float h;
	/** Length in kilometers. */
	public float km;
	/**
	 * Low 5 bits: offset of the reverse edge within the target node's edges; 0x20 first edge of
	 * its source node, 0x40 wrong way, 0x80 one way.
	 */
	public byte metaByte;
	/**
	 * Bit k set forbids the turn into the k-th edge leaving the target node.
	 */
	public byte noTurnBits;
	/** Multi level graph level. */
	public byte level;
	/** Way type bits: 0x01 vehicle, 0x02 bike, 0x04 foot, 0x08 motorway, 0x10 link, 0x20 roundabout. */
	public byte flags;

	/**
	 * True for the edge running against the stored geometry (the wrong-way bit of the meta byte).
	 */
	public boolean isReverse() {
		return (metaByte & 0x40) != 0;
	}

	public SdEdge copy() {
		// A fresh instance, so callers can keep it while a shared buffer is refilled.
		SdEdge e = new SdEdge();
		e.targetEdgeIdx = targetEdgeIdx;
		e.targetLat = targetLat;
		e.targetLon = targetLon;
		e.h = h;
		e.km = km;
		e.metaByte = metaByte;
		e.noTurnBits = noTurnBits;
		e.level = level;
		e.flags = flags;
		return e;
	}

	/**
	 * Writes the 24-byte record.
	 */
	public void write(DataOutput dout) throws IOException {
		// The field order must match readFromBytes: the ints and floats at offsets 0, 4, 8, 12 and
		// 16, the bytes at 20 to 23.
		dout.writeInt(targetEdgeIdx);
		dout.writeFloat(targetLat);
		dout.writeFloat(targetLon);
		dout.writeFloat(h);
		dout.writeFloat(km);
		dout.writeByte(metaByte);
		dout.writeByte(noTurnBits);
		dout.writeByte(level);
		dout.writeByte(flags);
	}

	@Override
	public void readFromBytes(byte[] buffer, int offset) {
		targetEdgeIdx = readInt(buffer, offset);
		// Floats are stored as their raw IEEE bits, as DataOutput.writeFloat writes them.
		targetLat = Float.intBitsToFloat(readInt(buffer, offset + 4));
		targetLon = Float.intBitsToFloat(readInt(buffer, offset + 8));
		h = Float.intBitsToFloat(readInt(buffer, offset + 12));
		km = Float.intBitsToFloat(readInt(buffer, offset + 16));
		metaByte = buffer[offset + 20];
		noTurnBits = buffer[offset + 21];
		level = buffer[offset + 22];
		flags = buffer[offset + 23];
	}

	private static int readInt(byte[] buffer, int offset) {
		// Masking with 0xff stops sign extension of the bytes.
		return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16
				| (buffer[offset + 2] & 0xff) << 8 | (buffer[offset + 3] & 0xff);
	}

}
