package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.BooleanArray;

import java.util.Arrays;
import java.util.Properties;

/**
 * Multi-source _Dijkstra_ router.<br>
 * Starts from several source vertices at the same time and stops when a given
 * number of target vertices has been reached.<br>
 * Turn restrictions are ignored.
 */
@SuppressWarnings("DuplicatedCode")
public class FuzzyRouter implements MultiPathRouter {

	private Log log = new Log();

	/** can grow on demand */
	private static final int PQ_INITIAL_CAPACITY = 10000;

	/** priority-queue, current size (position 0 is unused) */
	private int pqSize;

	/** priority-queue, current capacity */
	private int pqCapacity;

	/** priority-queue, index: pq-position, value: edge index */
	private int[] pqEdgeIdxs;

	/** priority-queue, index: pq-position, value: cost so far */
	private double[] pqCosts;

	/**
	 * way-back-graph, index: vertex id, value:<br>
	 * 0 for unknown vertex,<br>
	 * pq-position (&gt; 0) for open vertex,<br>
	 * edge index of the best incoming edge | 0x80000000 for closed vertex,<br>
	 * -1 for source vertex
	 */
	private int[] wgbs;

	/** edge index of last pqRemove() */
	private int pqrEdgeIdx;

	/** cost of last pqRemove() */
	private double pqrCost;

	private Graph graph;

	/** set by init */
	private float[] edgeCosts;

	private double maxCost; // budget


	// -------------------------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		this.dirty = false;
		pqEdgeIdxs = null;
		pqCosts = null;
		wgbs = null;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLog(Log log) {
		this.log = log == null ? Log.empty() : log;
	}


	private void initPqAndWgb() {
		pqSize = 0;
		pqCapacity = PQ_INITIAL_CAPACITY;
		pqEdgeIdxs = new int[pqCapacity];
		pqCosts = new double[pqCapacity];

		int nVertices = graph.getEdgeEntries().length; // may not be the real
														// number of vertices, but we need a 1:1 mapping here
		this.wgbs = new int[nVertices];
		this.wgbs[0] = -1;
	}


	/**
	 * traverses this graph from the vertices closest to the source to the
	 * vertices closest to the target. Ignores all Restrictions.
	 */
	@Override
	public void traverse(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
		
		// Each endpoint is widened to up to 8 vertices found near it by
		// findClosestVertexIdsSphere(); the search stops only after all those target vertices are
		// reached.
		float lat = graph.getLats()[sourceId];
		float lon = graph.getLons()[sourceId];
		int[] sourceIds = graph.findClosestVertexIdsSphere(lat, lon, 1.0F, 8);

		lat = graph.getLats()[targetId];
		lon = graph.getLons()[targetId];
		int[] targetIds = graph.findClosestVertexIdsSphere(lat, lon, 1.0F, 8);

		traverse(graph, sourceIds, targetIds, targetIds.length, maxCost, params);
	}


	/**
	 * Multi-source traversal (or multiple simultaneously traversal) to some target(s)
	 * @param graph the graph to traverse
	 * @param sourceIds vertices to start from
	 * @param targetIds vertices to reach
	 * @param nTargetIds number of reached targets after which the traversal stops
	 * @param maxCost cost budget
	 * @param params routing options
	 * @return list of all target(s) reached
	 */
	public int[] traverse(Graph graph, int[] sourceIds, int[] targetIds, int nTargetIds, float maxCost, Properties params) {

		// initialize
		init(graph, maxCost, params);
		initPqAndWgb();

		// fill set of target-id's
		int nVertices = graph.getEdgeEntries().length; // may not be the real
														// number of vertices, but we need a 1:1 mapping here
		BooleanArray targetIdSet = new BooleanArray(nVertices);
		for (int i = 0; i < targetIds.length; i++){
			// Target ids are used directly as indexes, so each must lie within the vertex id
			// range.
			targetIdSet.set(targetIds[i], true);
		}
		// startWithVertex
		// All sources are marked first, so none is opened through the edge of another one.
		for (int sourceId : sourceIds) {
			if (!targetIdSet.get(sourceId)) this.wgbs[sourceId] = -1;
		}
        for (int i = 0; i < sourceIds.length; i++) {
			int sourceId = sourceIds[i];
			// Sources that are themselves targets are never started, so they are reached only
			// through edges.
			if (!targetIdSet.get(sourceId)) {
				startWithVertex(sourceId);
			}
		}

		return traverseInternal(targetIdSet, nTargetIds);
	}


	@Override
	public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
		traverse(graph, sourceId, targetId, maxCost, params);
		if (!isVisited(targetId)) {
			return null;
		}
		return makePath(targetId);
	}


	@Override
	public int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
		return findPath(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
	}


	@Override
	public void traverse(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
		traverse(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
	}


	private boolean dirty;


	private void init(Graph graph, float maxCost, Properties params) {

		if (this.dirty) {
			throw new IllegalStateException("Router already in use. Call reset() first.");
		}
		this.dirty = true;

		this.maxCost = maxCost;
		this.graph = graph;
		if (null == params) {
			params = new Properties();
		}
		boolean findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));

		if (findShortestPath) {
			this.edgeCosts = this.graph.getEdgeCostsKm();
		} else {
			this.edgeCosts = this.graph.getEdgeCostsH();
		}
	}

	/* Hook for Override speed of edge */
	protected double calcEdgeCost(int edgeIdx) {
		return edgeCosts[edgeIdx];
	}


	/**
	 * for each edge fromSourceId to target, calc cost and adds edge to
	 * pqInsertOrUpdate
	 */
	private void startWithVertex(int fromSourceId) {

		int[] edgeEntries = graph.getEdgeEntries();
		int[] edgeSourceIds = graph.getEdgeSourceIds();
		int[] edgeTargetIds = graph.getEdgeTargetIds();
		int[] edgeIds = graph.getEdgeIds();

		wgbs[fromSourceId] = -1;

		for (int edgeIdx = edgeEntries[fromSourceId];;) {
			if (edgeSourceIds[edgeIdx] != fromSourceId) {
				break;
			}
            int targetId = edgeTargetIds[edgeIdx];
			// Unknown and open targets are relaxed, so a vertex already open from another source
			// takes this source's edge when it is cheaper; closed and source vertices are skipped.
			if (wgbs[targetId] >= 0) {
				boolean isWrongWay = (edgeIds[edgeIdx] & Integer.MIN_VALUE + 1) == Integer.MIN_VALUE; // highest bit set and lowest bit clear = wrong way

				if (!isWrongWay) {
					double cost = calcEdgeCost(edgeIdx);
					if (cost >= 0.0) {
						if (cost < maxCost) {
							pqInsertOrUpdate(edgeIdx, cost, targetId);
						}
					}
				}
			}
			edgeIdx++;
		}

	}


	/**
	 * Continues traverse for the targetId
	 */
	private int[] traverseInternal(BooleanArray targetIdSet, int nTargetIds) {

		int[] edgeEntries = graph.getEdgeEntries();
		int[] edgeSourceIds = graph.getEdgeSourceIds();
		int[] edgeTargetIds = graph.getEdgeTargetIds();
		int[] edgeIds = graph.getEdgeIds();

		int[] foundTargetIds = new int[nTargetIds];
		int nActuallyFoundTargets = 0;



		/*
		 * Hauptschleife fuer Dijkstra
		 * Bei jedem Schleifendurchlauf wird der naechste Knoten eingelesen.
		 */
		while (pqSize > 0) {

				// get cheapest vertex
			pqRemove();
			int targetId = edgeTargetIds[pqrEdgeIdx];

			// Setting the high bit closes the vertex: it becomes negative, is skipped by later
			// relaxations, and keeps its incoming edge for makePath().
			wgbs[targetId] = pqrEdgeIdx | Integer.MIN_VALUE; // and close node


			if (targetIdSet.get(targetId)) {

				foundTargetIds[nActuallyFoundTargets++] = targetId;
				// Stopping here leaves the remaining queue untouched; fewer targets are returned
				// when the queue empties or the budget cuts the search off.
				if (nActuallyFoundTargets == nTargetIds) {
					break;
				}

			}

				// for each edge from targetId to vertex
			for (int sourceId = targetId, edgeIdx = edgeEntries[sourceId]; ; ) {
				targetId = edgeTargetIds[edgeIdx];

				// Relaxing an open vertex only changes it when the new cost is lower, so checking
				// for 0 alone would miss cheaper routes to queued vertices.
				if (wgbs[targetId] >= 0) { // targetIds not closed

						// is allowed way direction?
					boolean isWrongWay = (edgeIds[edgeIdx] & Integer.MIN_VALUE + 1) == Integer.MIN_VALUE; // highest bit set and lowest bit clear = wrong way

					if (!isWrongWay) {
						double cost = calcEdgeCost(edgeIdx);
						if (cost >= 0.0) {
							cost += pqrCost;
							if (cost < maxCost) {
								pqInsertOrUpdate(edgeIdx, cost, targetId);
							}
						}
					}
				}
				// The outgoing edges of one vertex are contiguous; the loop ends at the first edge
				// whose source differs.
				if (sourceId != edgeSourceIds[++edgeIdx]) {
					break;
				}
			}
		}

		return Arrays.copyOf(foundTargetIds, nActuallyFoundTargets);
	}


	@Override
	public final int[] makePath(final int toTargetId) {

		if (!isVisited(toTargetId)) {
			return null;
		}

		int[] edgeSourceIds = graph.getEdgeSourceIds();

		final int INITIAL_CAPACITY = 1000;

		int[] pathIds = new int[INITIAL_CAPACITY];

		int n = 0;
		int targetId = toTargetId;
		for (;;) {
			if (pathIds.length == n) {
				pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
			}
			// Source vertices hold -1, which masks to Integer.MAX_VALUE and ends the walk back
			// from the target.
			int edgeIdx = wgbs[targetId] & Integer.MAX_VALUE;
			if (edgeIdx == Integer.MAX_VALUE) {
				pathIds = Arrays.copyOf(pathIds, n);
				break;
			}
			int sourceId = edgeSourceIds[edgeIdx];
			pathIds[n++] = edgeIdx;
			targetId = sourceId;
		}

		// flip
		int j = n - 1;
		for (int i = 0; i < j; i++, j--) {
			int z = pathIds[i];
			pathIds[i] = pathIds[j];
			pathIds[j] = z;
		}

		return pathIds;
	}


	@Override
	public final int[] getVisited() {

		// copy to a larger buffer, grow on demand, than shrink to size
		int len = wgbs.length;
		int[] buffer = new int[len / 2];
		int n = 0;
		for (int vertexId = 1; vertexId < len; vertexId++) {
			int edgeIdx = wgbs[vertexId];
			if (edgeIdx < 0) {
				if (buffer.length < vertexId) {
					buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5));
				}
				buffer[n++] = vertexId;
			}
		}
		return Arrays.copyOf(buffer, n);
	}


	@Override
	public final boolean isVisited(final int vertexId) {
		if (vertexId < 1 || vertexId > wgbs.length - 1) {
			return false;
		}
		return wgbs[vertexId] < 0;
	}


	private void pqGrow() {
		pqCapacity += PQ_INITIAL_CAPACITY;
		pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
		pqCosts = Arrays.copyOf(pqCosts, pqCapacity);
		log.debug("Priority queue capacity increased to " + pqCapacity);
	}


	/**
	 * pqInsertOrUpdate(edgeIdx, cost, targetId): pqPos = wgbs[targetId] is:<br>
	 * <ul>
	 * <li>0 if targetId has not been reached yet and is new to queue (insert cost and edge)</li>
	 * <li>&gt; 0 if targetId is already in the queue (update edge and cost if cheaper, else ignore)</li>
	 * </ul>
	 */
	private void pqInsertOrUpdate(int edgeIdx, double cost, int targetId) {

		int pqPos = wgbs[targetId];

		if (0 == pqPos) {
			// vertex is new, add node
			pqPos = ++pqSize;
			// Position 0 is unused, so the queue grows when pqSize reaches capacity to keep pqPos
			// a valid index.
			if (pqSize >= pqCapacity) {
				pqGrow();
			}
			pqEdgeIdxs[pqPos] = edgeIdx;
			pqCosts[pqPos] = cost;
			wgbs[targetId] = pqPos;
		} else if (pqCosts[pqPos] > cost) {
			// vertex is to update
			pqEdgeIdxs[pqPos] = edgeIdx;
			pqCosts[pqPos] = cost;
		} else {
			return;
		}

		pqUpheap(pqPos);
	}


	private void pqRemove() {
		pqrEdgeIdx = pqEdgeIdxs[1];
		pqrCost = pqCosts[1];
		// pqSwap also updates wgbs for both vertices; the removed vertex's wgbs entry is then
		// overwritten when it is closed.
		pqSwap(1, pqSize);
		pqSize--;
		pqDownheap(1);
	}


	private void pqSwap(int pos1, int pos2) {

		int[] edgeTargetIds = graph.getEdgeTargetIds();

		int edgeIdx1 = pqEdgeIdxs[pos1];
		double cost1 = pqCosts[pos1];
		int edgeIdx2 = pqEdgeIdxs[pos2];
		double cost2 = pqCosts[pos2];

		pqEdgeIdxs[pos1] = edgeIdx2;
		pqCosts[pos1] = cost2;
		pqEdgeIdxs[pos2] = edgeIdx1;
		pqCosts[pos2] = cost1;

		int targetId1 = edgeTargetIds[edgeIdx1];
		int targetId2 = edgeTargetIds[edgeIdx2];

		// wgbs must track every move so later updates find the vertex's heap position.
		wgbs[targetId1] = pos2;
		wgbs[targetId2] = pos1;
	}


	private void pqUpheap(int pos) {
		while (pos != 1) {
			int parentPos = pos >> 1;
			// Ties still swap upward, so equal-cost entries move above older ones.
			if (pqCosts[parentPos] < pqCosts[pos]) {
				break;
			}
			pqSwap(pos, parentPos);
			pos = parentPos;
		}
	}


	private void pqDownheap(int pos) {
		int childPos = pos << 1;

		while (childPos <= pqSize) {
			int childRightPos = childPos + 1;
			if (childRightPos <= pqSize) {
				if (pqCosts[childRightPos] < pqCosts[childPos]) {
					childPos = childRightPos;
				}
			}
			if (pqCosts[pos] < pqCosts[childPos]) {
				break;
			}
			pqSwap(pos, childPos);
			pos = childPos;
			childPos = pos << 1;
		}
	}



}
