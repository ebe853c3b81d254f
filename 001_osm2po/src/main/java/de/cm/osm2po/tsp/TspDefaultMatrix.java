package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.DefaultRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;

/**
 * The cost matrix of a travelling salesman problem: the routes between every pair of stops,
 * with their costs and paths, by the rules and request parameters of {@link DefaultRouter}
 * (findShortestPath, ignoreOneWays, ignoreRestrictions). Between graph vertices DefaultRouter
 * finds each route; with stops on edges one Dijkstra search per stop over the overlay graph runs
 * until every other stop is reached or maxCost is spent. Costs are hours, or km with the
 * parameter findShortestPath.
 */
public class TspDefaultMatrix {

	private Graph graph;
	private OverlayGraph overlayGraph;
	/** the overlay graph's edges and their indices, null without overlay graph */
	private Map<OverlayEdge, Integer> overlayEdgeIdxs;
	private int edgeIdxOffset;
	private boolean findShortestPath;
	private boolean ignoreOneWays;
	private boolean ignoreRestrictions;

	/** [from][to], infinite if not reachable */
	private float[][] costs;
	/** [from][to] edge indices, null if not reachable */
	private int[][][] paths;

	/**
	 * Routes between all stops, some of which are overlay nodes.
	 */
	public void build(OverlayGraph overlayGraph, int[] vertexIds, float maxCost, Log log, Properties params)
			throws ServiceException {
		this.overlayGraph = overlayGraph;
		overlayEdgeIdxs = new IdentityHashMap<>();
		// Overlay edges take indices after the graph's edges; search looks them up by identity.
		for (int idx = overlayGraph.getGraph().getEdgeIds().length; idx <= overlayGraph.getMaxEdgeIdx(); idx++) {
			overlayEdgeIdxs.put(overlayGraph.getOverlayEdge(idx), idx);
		}
		buildMatrix(overlayGraph.getGraph(), vertexIds, maxCost, log, params);
	}

	/**
	 * Routes between all stops, all of which are graph vertices.
	 */
	public void build(Graph graph, int[] vertexIds, float maxCost, Log log, Properties params)
			throws ServiceException {
		this.overlayGraph = null;
		buildMatrix(graph, vertexIds, maxCost, log, params);
	}

	private void buildMatrix(Graph graph, int[] vertexIds, float maxCost, Log log, Properties params)
			throws ServiceException {
		// Fewer than three stops are rejected.
		if (vertexIds.length < 3) {
			throw new ServiceException(ErrorEnum.ERR_TSP_TOO_FEW_STATIONS);
		}
		this.graph = graph;
		edgeIdxOffset = graph.getEdgeIds().length;
		// Without params every flag stays false.
		findShortestPath = null != params && Boolean.valueOf(params.getProperty("findShortestPath", "false"));
		ignoreOneWays = null != params && Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));
		ignoreRestrictions = null != params && Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
		int n = vertexIds.length;
		costs = new float[n][n];
		paths = new int[n][n][];

		// the search arrays serve only the overlay search; DefaultRouter keeps its own
		int nVertices = null == overlayGraph ? 0 : overlayGraph.getMaxVertexId() + 1;
		double[] dists = new double[nVertices];
		int[] inEdgeIdxs = new int[nVertices];
		DefaultRouter router = new DefaultRouter();
		if (null != log) router.setLog(log);
		for (int i = 0; i < n; i++) {
			// One search per stop fills dists and inEdgeIdxs for all its targets; search resets
			// both each time.
			if (null != overlayGraph) search(vertexIds[i], vertexIds, maxCost, dists, inEdgeIdxs);
			for (int j = 0; j < n; j++) {
				int targetId = vertexIds[j];
				if (null == overlayGraph) { // graph vertices: routed as cmd=fr routes them
					// The router keeps state from its last traversal, so it is reset before each
					// pair.
					router.reset();
					// A stop to itself is an empty path of cost 0.
					int[] path = vertexIds[i] == targetId ? new int[0]
							: router.findPath(graph, vertexIds[i], targetId, maxCost, params);
					costs[i][j] = null == path ? Float.POSITIVE_INFINITY : (float) cost(path);
					paths[i][j] = path;
					continue;
				}
				// A target stays infinite unless reached below maxCost; with a positive maxCost
				// the source itself is reached with an empty path.
				boolean reached = dists[targetId] < maxCost;
				costs[i][j] = reached ? (float) dists[targetId] : Float.POSITIVE_INFINITY;
				paths[i][j] = reached ? makePath(vertexIds[i], targetId, inEdgeIdxs) : null;
			}
		}
		if (null != log) log.debug("TSP matrix of " + n + " stops built");
	}

	/**
	 * Dijkstra on the overlay graph from the source until all stops are closed or the queue is
	 * empty, turning as {@link #mayTurn(int, int, int)} allows.
	 */
	private void search(int sourceId, int[] stopIds, float maxCost, double[] dists, int[] inEdgeIdxs) {
		int[] edgeEntries = graph.getEdgeEntries();
		int[] edgeSourceIds = graph.getEdgeSourceIds();
		int[] edgeTargetIds = graph.getEdgeTargetIds();
		float[] edgeCosts = findShortestPath ? graph.getEdgeCostsKm() : graph.getEdgeCostsH();

		Arrays.fill(dists, Double.POSITIVE_INFINITY);
		Arrays.fill(inEdgeIdxs, -1);
		// Repeated stops are counted once, so nOpenStops reaches 0 when every distinct stop is
		// settled.
		boolean[] closed = new boolean[dists.length];
		boolean[] isStop = new boolean[dists.length];
		int nOpenStops = 0;
		for (int stopId : stopIds) {
			if (!isStop[stopId]) nOpenStops++;
			isStop[stopId] = true;
		}

		// entries of {cost, vertexId}; outdated entries are skipped when they come up
		PriorityQueue<double[]> pq = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
		dists[sourceId] = 0;
		pq.add(new double[] {0, sourceId});
		while (!pq.isEmpty() && nOpenStops > 0) {
			double[] entry = pq.remove();
			int vertexId = (int) entry[1];
			// A vertex may be queued several times; only its first, cheapest removal settles it.
			if (closed[vertexId]) continue;
			closed[vertexId] = true;
			if (isStop[vertexId]) nOpenStops--;
			double cost = entry[0];
			// An overlay edge counts as its graph edge for the turn rules; -1 at the source stays
			// -1.
			int inEdgeIdx = inEdgeIdxs[vertexId] < edgeIdxOffset ? inEdgeIdxs[vertexId]
					: overlayGraph.getOverlayEdge(inEdgeIdxs[vertexId]).getEdgeIdx();

			// Overlay vertex ids above the graph's have only overlay edges.
			if (vertexId < edgeEntries.length) {
				// The outgoing edges of a vertex are contiguous from edgeEntries[vertexId] and end
				// where the source id changes.
				for (int edgeIdx = edgeEntries[vertexId];
						edgeIdx < edgeSourceIds.length && edgeSourceIds[edgeIdx] == vertexId; edgeIdx++) {
					if (mayTurn(vertexId, inEdgeIdx, edgeIdx) && edgeCosts[edgeIdx] >= 0) {
						relax(pq, dists, inEdgeIdxs, edgeIdx, edgeTargetIds[edgeIdx], cost + edgeCosts[edgeIdx], maxCost);
					}
				}
			}
			if (null != overlayGraph) {
				OverlayEdge[] oes = overlayGraph.getOutgoingOverlayEdges(vertexId);
				if (null != oes) {
					for (OverlayEdge oe : oes) {
						if (!mayTurn(vertexId, inEdgeIdx, oe.getEdgeIdx())) continue;
						float edgeCost = findShortestPath ? oe.getKm() : oe.getH();
						// The overlay index, at or above edgeIdxOffset, is stored so makePath can
						// tell overlay edges from graph edges.
						relax(pq, dists, inEdgeIdxs, overlayEdgeIdxs.get(oe), oe.getTargetId(), cost + edgeCost, maxCost);
					}
				}
			}
		}
	}

	/**
	 * DefaultRouter's rules: no wrong-way edge unless ignoreOneWays, at a graph vertex no turn
	 * that the no-turn bits of the edge arrived on forbid unless ignoreRestrictions.
	 * @param inEdgeIdx the graph edge the search arrived on (of an overlay edge its graph edge),
	 *        -1 at the source
	 * @param edgeIdx the graph edge to go on (of an overlay edge its graph edge)
	 */
	private boolean mayTurn(int vertexId, int inEdgeIdx, int edgeIdx) {
		// Arithmetic binds before &, so the mask is MIN_VALUE + 1: the test holds for ids with the
		// sign bit set and bit 0 clear.
		if (!ignoreOneWays && (graph.getEdgeIds()[edgeIdx] & Integer.MIN_VALUE + 1) == Integer.MIN_VALUE) {
			return false;
		}
		// Turn bits apply only where the arrival edge ends and the next edge starts at this
		// vertex; at the source no turn is restricted.
		if (ignoreRestrictions || inEdgeIdx < 0 || graph.getEdgeTargetIds()[inEdgeIdx] != vertexId
				|| graph.getEdgeSourceIds()[edgeIdx] != vertexId) {
			return true;
		}
		// Bit k forbids the k-th outgoing edge of the vertex, e.g. entries starting at 40 and
		// edgeIdx 42 test bit 2.
		return (graph.getEdgeNoTurnBits()[inEdgeIdx] & 1 << edgeIdx - graph.getEdgeEntries()[vertexId]) == 0;
	}

	/** @return the cost of a path of graph edges */
	private double cost(int[] path) {
		float[] edgeCosts = findShortestPath ? graph.getEdgeCostsKm() : graph.getEdgeCostsH();
		double cost = 0;
		for (int edgeIdx : path) cost += edgeCosts[edgeIdx];
		return cost;
	}

	private static void relax(PriorityQueue<double[]> pq, double[] dists, int[] inEdgeIdxs, int edgeIdx,
			int targetId, double cost, float maxCost) {
		if (cost < dists[targetId] && cost < maxCost) {
			dists[targetId] = cost;
			inEdgeIdxs[targetId] = edgeIdx;
			pq.add(new double[] {cost, targetId});
		}
	}

	private int[] makePath(int sourceId, int targetId, int[] inEdgeIdxs) {
		int[] edgeSourceIds = graph.getEdgeSourceIds();
		// Grows by doubling; the path is collected backwards from the target and flipped
		// afterwards.
		int[] path = new int[16];
		int n = 0;
		for (int vertexId = targetId; vertexId != sourceId; ) {
			int edgeIdx = inEdgeIdxs[vertexId];
			if (n == path.length) path = Arrays.copyOf(path, n * 2);
			path[n++] = edgeIdx;
			vertexId = edgeIdx < edgeIdxOffset
					? edgeSourceIds[edgeIdx]
					: overlayGraph.getOverlayEdge(edgeIdx).getSourceId();
		}
		// flip
		for (int i = 0, j = n - 1; i < j; i++, j--) {
			int z = path[i];
			path[i] = path[j];
			path[j] = z;
		}
		return Arrays.copyOf(path, n);
	}

	/**
	 * @return the cost from one stop to another, infinite if it was not reached
	 */
	public float getCost(int from, int to) {
		// from and to are positions in the stops array, not vertex ids.
		return costs[from][to];
	}

	/**
	 * @param isRing true if the tour returns to its first stop
	 * @return a first tour visiting every stop of the matrix in order
	 */
	public int[] createFullMatrixTour(boolean isRing) {
		int n = costs.length;
		// A ring needs one slot more to return to stop 0.
		int[] tour = new int[isRing ? n + 1 : n];
		for (int i = 0; i < n; i++) tour[i] = i;
		// tour[n] stays 0 for the ring
		return tour;
	}

	/**
	 * @return for each leg of the tour the edge indices of its path
	 */
	public int[][] getTourPaths(int[] tour) {
		// One path per consecutive pair; a leg that was not reached has a null path.
		int[][] tourPaths = new int[tour.length - 1][];
		for (int i = 0; i < tourPaths.length; i++) {
			tourPaths[i] = paths[tour[i]][tour[i + 1]];
		}
		return tourPaths;
	}
}
