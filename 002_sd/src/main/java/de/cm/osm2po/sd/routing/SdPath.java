package de.cm.osm2po.sd.routing;

/**
 * A routed path on an SdGraph, as a sequence of edges: an optional source section (e.g. from
 * SdTouchPoint.createOutgoingSections), whole edges, and an optional target section (e.g. from
 * SdTouchPoint.createIncomingSections).
 */
public class SdPath {

	private SdSection source;
	private int[] edgeIdxs;
	private SdSection target;

	/**
	 * @param source the first section, null if the path starts with the first whole edge
	 * @param edgeIdxs the whole edges between, e.g. as a router found them on the core graph
	 * @param target the last section, null if the path ends with the last whole edge
	 */
	public SdPath(SdSection source, int[] edgeIdxs, SdSection target) {
		this.source = source;
		this.edgeIdxs = edgeIdxs;
		this.target = target;
	}

	/**
	 * Sections count only when given; e.g. a source, three whole edges and a target give five.
	 */
	public int getNumberOfEdges() {
		return (null == source ? 0 : 1) + edgeIdxs.length + (null == target ? 0 : 1);
	}

	/**
	 * The section of the i-th edge of the path.
	 */
	public SdSection fetchSection(SdGraph sdGraph, int i) {
		SdSection section = givenSection(i);
		if (section != null) {
			return section;
		}
		int edgeIdx = edgeIdxOf(i);
		// A new SdEdge on each call, so scaling the returned section leaves other sections
		// untouched.
		return new SdSection(edgeIdx, sdGraph.readEdge(edgeIdx, new SdEdge()), sdGraph.lookupGeometry(edgeIdx));
	}

	/**
	 * The street name of the i-th edge of the path, never null.
	 */
	public String fetchStreetname(SdGraph sdGraph, int i) {
		return sdGraph.lookupStreetname(edgeIdxOf(i));
	}

	/**
	 * The source or target section if the i-th edge is one of them, else null.
	 */
	private SdSection givenSection(int i) {
		if (source != null && 0 == i) {
			return source;
		}
		if (target != null && i == getNumberOfEdges() - 1) {
			return target;
		}
		return null;
	}

	private int edgeIdxOf(int i) {
		SdSection section = givenSection(i);
		if (section != null) {
			return section.getEdgeIdx();
		}
		// A given source takes path index 0, so the whole edges shift by one; e.g. with a source,
		// index 1 reads edgeIdxs[0].
		return edgeIdxs[null == source ? i : i - 1];
	}

}
