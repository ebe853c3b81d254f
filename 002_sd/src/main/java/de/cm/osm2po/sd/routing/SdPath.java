package de.cm.osm2po.sd.routing;

/**
 * A routed path on an SdGraph, as a sequence of edges.
 */
public class SdPath {

	public int getNumberOfEdges() {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * The section of the i-th edge of the path.
	 */
	public SdSection fetchSection(SdGraph sdGraph, int i) {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * The street name of the i-th edge of the path, never null.
	 */
	public String fetchStreetname(SdGraph sdGraph, int i) {
		throw new UnsupportedOperationException("[L]");
	}

}
