package de.cm.osm2po.sd.routing;

/**
 * The compact routing graph read from the file that SdGraphBuilder writes: edges, their zone
 * index, geometries and street names.
 */
public class SdGraph {

	/**
	 * Indexes of the edges near the given position.
	 */
	public int[] findCloseEdgeIdxs(float lat, float lon) {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * Fills the given edge with the record at edgeIdx and returns it.
	 */
	public SdEdge readEdge(int edgeIdx, SdEdge sdEdge) {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * The flags of an edge, read without filling an SdEdge.
	 */
	public int peekFlags(int edgeIdx) {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * Coordinates of the edge in its own direction, one SdGeoUtils coord per point.
	 */
	public long[] lookupGeometry(int edgeIdx) {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * Shared buffer, large enough for all edges leaving one node.
	 */
	public SdEdge[] getEdgesBuffer() {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * Index of the first edge leaving the same source node as edgeIdx.
	 */
	public int findFirstSiblingEdgeIdx(int edgeIdx) {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * Reads the edges leaving the node whose first edge is firstEdgeIdx into the buffer, which
	 * they occupy in index order; returns their number.
	 */
	public int findSiblingEdges(int firstEdgeIdx, SdEdge[] edgesBuf) {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * Index of the edge running the other way between the same two nodes.
	 */
	public int findReverseEdgeIdx(int edgeIdx) {
		throw new UnsupportedOperationException("[L]");
	}

}
