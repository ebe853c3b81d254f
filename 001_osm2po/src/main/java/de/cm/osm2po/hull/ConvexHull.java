package de.cm.osm2po.hull;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;

/**
 * Convex hull over graph vertices.
 */
public class ConvexHull {

	public ConvexHull(Graph graph, Log log) {
		throw new UnsupportedOperationException("[F]");
	}

	/**
	 * @param vids the vertex IDs to enclose
	 * @return the vertex IDs of the hull in ring order
	 */
	public int[] build(int[] vids) {
		throw new UnsupportedOperationException("[F]");
	}
}
