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
	public byte noTurnBits;
	/** Multi level graph level. */
	public byte level;
	/** Way type bits: 0x01 vehicle, 0x02 bike, 0x04 foot, 0x08 motorway, 0x10 link, 0x20 roundabout. */
	public byte flags;

	/**
	 * True for the edge running against the stored geometry (the wrong-way bit of the meta byte).
	 */
	public boolean isReverse() {
		throw new UnsupportedOperationException("[L]");
	}

	public SdEdge copy() {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * Writes the 24-byte record.
	 */
	public void write(DataOutput dout) throws IOException {
		throw new UnsupportedOperationException("[L]");
	}

	@Override
	public void readFromBytes(byte[] buffer, int offset) {
		throw new UnsupportedOperationException("[L]");
	}

}
