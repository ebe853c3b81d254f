package de.cm.osm2po.sd.routing;

/**
 * An edge, or part of one, on a path: its index, its record and its coordinates.
 */
public class SdSection {

	public SdSection(int edgeIdx, SdEdge edge, long[] coords) {
		throw new UnsupportedOperationException("[L]");
	}

	public int getEdgeIdx() {
		throw new UnsupportedOperationException("[L]");
	}

	public SdSection setEdgeIdx(int edgeIdx) {
		throw new UnsupportedOperationException("[L]");
	}

	public SdEdge getEdge() {
		throw new UnsupportedOperationException("[L]");
	}

	public long[] getCoords() {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * Reverses the order of the coordinates.
	 */
	public SdSection reverseCoords() {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * Keeps the share of the whole edge this section covers and scales the edge costs by it.
	 */
	public SdSection setAndApplyRatio(double ratio) {
		throw new UnsupportedOperationException("[L]");
	}

}
