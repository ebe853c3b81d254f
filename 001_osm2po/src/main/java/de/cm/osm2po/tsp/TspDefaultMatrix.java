package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayGraph;

import java.util.Properties;

/**
 * The cost matrix of a travelling salesman problem: the routes between every pair of stops,
 * with their costs and paths.
 */
public class TspDefaultMatrix {

	/**
	 * Routes between all stops, some of which are overlay nodes.
	 */
	public void build(OverlayGraph overlayGraph, int[] vertexIds, float maxCost, Log log, Properties params) {
		throw new UnsupportedOperationException("[F]");
	}

	/**
	 * Routes between all stops, all of which are graph vertices.
	 */
	public void build(Graph graph, int[] vertexIds, float maxCost, Log log, Properties params) {
		throw new UnsupportedOperationException("[F]");
	}

	/**
	 * @param isRing true if the tour returns to its first stop
	 * @return a first tour visiting every stop of the matrix in order
	 */
	public int[] createFullMatrixTour(boolean isRing) {
		throw new UnsupportedOperationException("[F]");
	}

	/**
	 * @return for each leg of the tour the edge indices of its path
	 */
	public int[][] getTourPaths(int[] tour) {
		throw new UnsupportedOperationException("[F]");
	}
}
