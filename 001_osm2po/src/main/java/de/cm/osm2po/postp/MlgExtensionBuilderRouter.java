package de.cm.osm2po.postp;

import de.cm.osm2po.routing.Graph;

import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Router of the multi-level builder: traverses from a vertex within one raster cell on edges of
 * the current level, so that paths between the cell's exits can be read afterwards.
 * <p>
 * Dijkstra over the vertices: vertices outside the cell (the exits) are reached but not expanded,
 * except the source. Its arrays live as long as the router; reset() clears only what the last
 * traversal touched.
 * </p>
 */
public class MlgExtensionBuilderRouter {

	/** per vertex id: best incoming edge index, 0 unknown, -1 the source */
	private int[] inEdgeIdxs;
	private double[] costs;
	private boolean[] closed;
	private int[] touched = new int[1024];
	private int nTouched;
	private Graph graph;

	/**
	 * Must run between two traversals on the same graph, after the paths are read: traverse clears
	 * state itself only when the graph changes.
	 */
	public void reset() {
		for (int i = 0; i < nTouched; i++) {
			int vertexId = touched[i];
			inEdgeIdxs[vertexId] = 0;
			costs[vertexId] = 0;
			closed[vertexId] = false;
		}
		nTouched = 0;
	}

	/**
	 * @param graph the graph
	 * @param cellId the raster cell the traversal belongs to
	 * @param vertexCells cell id per vertex id
	 * @param level the level being built
	 * @param edgeLevels level per edge index
	 * @param sourceId the vertex to start from
	 * @param findShortest true for km costs, false for time costs
	 * @param ignoreOneWays true to use edges against their direction
	 * @param ignoreRestrictions true to ignore turn restrictions
	 */
	public void traverse(Graph graph, int cellId, int[] vertexCells, byte level, byte[] edgeLevels,
			int sourceId, boolean findShortest, boolean ignoreOneWays, boolean ignoreRestrictions) {

		// edgeEntries is indexed by vertex id, so its length bounds the vertex ids.
		int nVertices = graph.getEdgeEntries().length;
		// Fresh arrays are all zero, matching a touched count of 0.
		if (this.graph != graph || null == inEdgeIdxs) {
			this.graph = graph;
			inEdgeIdxs = new int[nVertices];
			costs = new double[nVertices];
			closed = new boolean[nVertices];
			nTouched = 0;
		}

		int[] edgeEntries = graph.getEdgeEntries();
		int[] edgeIds = graph.getEdgeIds();
		int[] edgeSourceIds = graph.getEdgeSourceIds();
		int[] edgeTargetIds = graph.getEdgeTargetIds();
		byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();
		float[] edgeCosts = findShortest ? graph.getEdgeCostsKm() : graph.getEdgeCostsH();

		// {cost, vertex id}; outdated entries are skipped when polled
		PriorityQueue<double[]> pq = new PriorityQueue<double[]>(64, (a, b) -> Double.compare(a[0], b[0]));

		touch(sourceId);
		// -1 marks the source as reached and ends the walk in makePath, which follows only indexes
		// above 0.
		inEdgeIdxs[sourceId] = -1;
		pq.add(new double[] { 0, sourceId });

		while (!pq.isEmpty()) {
			double[] entry = pq.poll();
			int vertexId = (int) entry[1];
			// A vertex can be queued several times; only its entry with the current lowest cost is
			// expanded.
			if (closed[vertexId] || entry[0] > costs[vertexId]) {
				continue;
			}
			// Exits are closed too, so isVisited and makePath work for them.
			closed[vertexId] = true;

			// an exit ends a path, only the cell's own vertices lead on
			if (vertexId != sourceId && vertexCells[vertexId] != cellId) {
				continue;
			}

			int inEdgeIdx = inEdgeIdxs[vertexId];
			// Index 0 never stands for an edge; the source has no incoming edge and so no turn
			// restriction.
			int noTurnBits = inEdgeIdx > 0 && !ignoreRestrictions ? edgeNoTurnBits[inEdgeIdx] : 0;

			// bit k of the incoming edge's no-turn bits forbids the k-th outgoing edge
			for (int edgeIdx = edgeEntries[vertexId], bit = 1; edgeIdx > 0
					&& edgeSourceIds[edgeIdx] == vertexId; edgeIdx++, bit <<= 1) {

				// A vertex's outgoing edges lie in a row from edgeEntries[vertexId], ending where
				// the source id changes; an entry of 0 means none.
				int edgeId = edgeIds[edgeIdx];
				boolean wrongWay = Graph.isOneWay(edgeId) && Graph.isReverse(edgeId);
				if ((noTurnBits & bit) != 0 || edgeLevels[edgeIdx] < level || (wrongWay && !ignoreOneWays)) {
					continue;
				}

				int targetId = edgeTargetIds[edgeIdx];
				double cost = entry[0] + edgeCosts[edgeIdx];
				// 0 means first reach: the vertex is touched once so that reset clears it.
				if (!closed[targetId] && (0 == inEdgeIdxs[targetId] || cost < costs[targetId])) {
					if (0 == inEdgeIdxs[targetId]) {
						touch(targetId);
					}
					inEdgeIdxs[targetId] = edgeIdx;
					costs[targetId] = cost;
					pq.add(new double[] { cost, targetId });
				}
			}
		}
	}

	public boolean isVisited(int vertexId) {
		return vertexId > 0 && vertexId < closed.length && closed[vertexId];
	}

	/**
	 * @param targetId a visited vertex
	 * @return the edge indexes from the source to the target
	 */
	public int[] makePath(int targetId) {
		int[] edgeSourceIds = graph.getEdgeSourceIds();
		int[] path = new int[64];
		int n = 0;
		// Walks back from the target along the source vertex of each incoming edge until the
		// source's -1.
		for (int edgeIdx = inEdgeIdxs[targetId]; edgeIdx > 0; edgeIdx = inEdgeIdxs[edgeSourceIds[edgeIdx]]) {
			if (path.length == n) {
				path = Arrays.copyOf(path, 2 * n);
			}
			path[n++] = edgeIdx;
		}
		for (int i = 0, j = n - 1; i < j; i++, j--) {
			int z = path[i];
			path[i] = path[j];
			path[j] = z;
		}
		// Empty for the source itself or an unreached vertex.
		return Arrays.copyOf(path, n);
	}

	private void touch(int vertexId) {
		if (touched.length == nTouched) {
			touched = Arrays.copyOf(touched, 2 * nTouched);
		}
		touched[nTouched++] = vertexId;
	}

}
