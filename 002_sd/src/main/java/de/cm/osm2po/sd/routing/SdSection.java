package de.cm.osm2po.sd.routing;

/**
 * An edge, or part of one, on a path: its index, its record and its coordinates.
 */
public class SdSection {

	private int edgeIdx;
	private SdEdge edge;
	private long[] coords;

	public SdSection(int edgeIdx, SdEdge edge, long[] coords) {
		this.edgeIdx = edgeIdx;
		this.edge = edge;
		this.coords = coords;
	}

	public int getEdgeIdx() {
		return edgeIdx;
	}

	/**
	 * Only the index changes; the edge record and coordinates stay as they are.
	 */
	public SdSection setEdgeIdx(int edgeIdx) {
		this.edgeIdx = edgeIdx;
		return this;
	}

	public SdEdge getEdge() {
		return edge;
	}

	public long[] getCoords() {
		return coords;
	}

	/**
	 * Reverses the order of the coordinates, in a new array, since the given one may be shared.
	 */
	public SdSection reverseCoords() {
		int n = coords.length;
		long[] reversed = new long[n];
		for (int i = 0; i < n; i++) {
			reversed[i] = coords[n - 1 - i];
		}
		coords = reversed;
		return this;
	}

	/**
	 * Scales the edge costs by the share of the whole edge this section covers.
	 */
	public SdSection setAndApplyRatio(double ratio) {
		// Changes this section's SdEdge in place; a ratio of 0.325 on a 1 km edge leaves 0.325 km.
		edge.h *= ratio;
		edge.km *= ratio;
		return this;
	}

}
