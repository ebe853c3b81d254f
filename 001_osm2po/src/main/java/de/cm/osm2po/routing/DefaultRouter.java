package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.BooleanArray;

import java.util.Arrays;
import java.util.Properties;

/**
 * In-memory AStar/Dijkstra router that finds the path between a source and a
 * target vertex, or traverses from a source vertex until the first of several
 * target vertices is reached.
 * <p>
 * A set of vertices can be blocked so that the traversal does not enter them.
 * </p>
 * The router keeps its state after a traversal and must be put back to its
 * initial state by calling reset() before it can be used again.
 */
public class DefaultRouter implements NearestTargetRouter {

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
	private double[] pqCostsR;
	
	/** priority-queue, index: pq-position, value: cost so far plus heuristic */
	private double[] pqCostsH;

	/**
	 * way-back-graph, index: vertex id, value:<br>
	 * 0 for unknown vertex,<br>
	 * pq-position (&gt; 0) for open vertex,<br>
	 * edge index of the best incoming edge | 0x80000000 for closed vertex,<br>
	 * -1 for source or blocked vertex
	 */
	private int[] wgbs;

	/** edge index of last pqRemove() */
	private int pqrEdgeIdx;

	/** cost of last pqRemove() */
	private double pqrCostR;

	private Graph graph;

	/** set by init */
	private float[] edgeCosts;

	private float[] lats;
	private float[] lons;
	private float targetLat;
	private float targetLon;

	private double heuristicFactor = 0;

	// Options
	private boolean findShortestPath; // default: findFastestPath

	private boolean ignoreRestrictions; // default: hasRestrictions
	private boolean ignoreOneWays; // default: hasOneWays
	private boolean resetOnZero;

	private double maxCost; // budget
	private boolean dirty;

	private int debugPqMaxSize;


	public void reset() {
		dirty = false;
		pqEdgeIdxs = null;
		pqCostsR = null;
		pqCostsH = null;
		wgbs = null;
	}


	public void setLog(Log log) {
		this.log = log;
	}


	private void initPqAndWgb(int[] blockedVertexIds) {

		pqSize = 0;
		pqCapacity = PQ_INITIAL_CAPACITY;
		pqEdgeIdxs = new int[pqCapacity];
		pqCostsR = new double[pqCapacity];
		pqCostsH = new double[pqCapacity];

		// wgbs is indexed by vertex id, so its length is taken from edgeEntries, which has one
		// slot per vertex id.
		int nVertices = graph.getEdgeEntries().length; // may not be the real
														// number of vertices,
														// but we need a 1:1
														// mapping here
		wgbs = new int[nVertices];
		// Vertex id 0 is marked as visited-without-edge so it is never entered.
		wgbs[0] = -1;

		// blocked vertices are marked like closed ones
		if (blockedVertexIds != null)
			for (int i = 0; i < blockedVertexIds.length; i++) {
				int blockedId = blockedVertexIds[i];
				// Out-of-range blocked ids are ignored instead of throwing.
				if (blockedId >= 0 && blockedId < wgbs.length)
					wgbs[blockedId] = -1;
			}
	}


	private void init(Graph graph, float maxCost, Properties params) {

		// State from an earlier traversal is still held in wgbs and the queue, and makePath()
		// reads it; reset() must be called between runs.
		if (dirty)
			throw new IllegalStateException("Router already in use. Call reset() first.");

		dirty = true;

		this.maxCost = maxCost;

		this.graph = graph;

		if (null == params)
			params = new Properties();

		findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
		ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false")); // default = hasRestrict
		ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false")); // default = hasOneWays
		resetOnZero = Boolean.valueOf(params.getProperty("resetOnZero", "false"));
		heuristicFactor = Double.parseDouble(params.getProperty("heuristicFactor", "0"));

		if (findShortestPath) {
			edgeCosts = this.graph.getEdgeCostsKm();
		} else {
			edgeCosts = this.graph.getEdgeCostsH();
			// For time-based costs the heuristic factor is divided by 110 so the distance estimate
			// is scaled to the units of getEdgeCostsH(); e.g. a factor of 1.1 becomes 0.01.
			heuristicFactor /= 110;
		}
	}

	
	private void initAStar(int toTargetId) {
		// without vertex coordinates no heuristic is possible
		if (!graph.isSupported(1)) {
			// A factor of 0 makes calcVertexCost() return 0, so the search falls back to plain
			// Dijkstra.
			heuristicFactor = 0;
			return;
		}
		lats = graph.getLats();
		lons = graph.getLons();
		targetLat = lats[toTargetId];
		targetLon = lons[toTargetId];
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
			if (edgeSourceIds[edgeIdx] != fromSourceId)
				break;
			int targetId = edgeTargetIds[edgeIdx];
			// Open (positive) and unknown (0) targets are relaxed; closed, blocked and source
			// vertices are negative and skipped.
			if (wgbs[targetId] >= 0.0) {
				boolean isWrongWay = (edgeIds[edgeIdx] & Integer.MIN_VALUE
						+ 1) == Integer.MIN_VALUE; // highest bit set and lowest bit clear = wrong way
				if (!isWrongWay || ignoreOneWays) {
					double cost = calcEdgeCost(edgeIdx, 0);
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
	 * Continues traverse for the toTargetId(s)
	 */
	private int traverseInternal(int... toTargetIds) {
		int[] edgeEntries = graph.getEdgeEntries();
		int[] edgeSourceIds = graph.getEdgeSourceIds();
		int[] edgeTargetIds = graph.getEdgeTargetIds();
		int[] edgeIds = graph.getEdgeIds();
		byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();

		BooleanArray targetIds = new BooleanArray(wgbs.length);
		for (int id : toTargetIds) {
			targetIds.set(id, true);
		}

		/*
		 * Hauptschleife fuer A* Bei jedem Schleifendurchlauf wird der naechste
		 * Knoten eingelesen.
		 */
		while (pqSize > 0) {
			// get cheapest vertex
			pqRemove();
			int targetId = edgeTargetIds[pqrEdgeIdx];

			// Setting the high bit makes the entry negative, so later relaxations skip this vertex
			// and isVisited() reports it; the low 31 bits keep the incoming edge for makePath().
			wgbs[targetId] = pqrEdgeIdx | Integer.MIN_VALUE; // and close node

			if (targetIds.get(targetId)) {
				return targetId;
			}

			// for each edge from targetId to vertex
			int sourceId = targetId;
			int edgeIdx = edgeEntries[sourceId];
			// Bit k of the incoming edge's no-turn byte forbids the k-th outgoing edge of this
			// vertex, so noTurnBit is shifted once per outgoing edge; a byte holds bits for the
			// first eight edges only.
			int noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
			int noTurnBit = 1;

			do {
				targetId = edgeTargetIds[edgeIdx];

				if (wgbs[targetId] >= 0) { // targetIds not closed
					boolean mayTurn = true;

					// is allowed turn?
					if ((noTurnBits != 0) && !ignoreRestrictions) {
						mayTurn &= (noTurnBits & noTurnBit) == 0;
					}

					// is allowed way direction?
					if (!ignoreOneWays) {
						// Adding 1 to Integer.MIN_VALUE builds a mask of the highest and lowest
						// bit; the test is true only when the high bit is set and the low bit is
						// clear.
						mayTurn &= (edgeIds[edgeIdx] & Integer.MIN_VALUE + 1) != Integer.MIN_VALUE; // highest bit set
																									// and lowest bit
																									// clear = wrong way
					}

					if (mayTurn) {
						double cost = calcEdgeCost(edgeIdx, pqrEdgeIdx);
						if (cost >= 0.0) { // got valid cost
							// With resetOnZero, an edge of cost exactly 0 restarts the accumulated
							// cost at 0 instead of adding to it.
							if (cost > 0.0 || !resetOnZero)
								cost += pqrCostR;
							if (cost < maxCost) {
								pqInsertOrUpdate(edgeIdx, cost, targetId);
							}
						}
					}
				}
				edgeIdx++;
				noTurnBit <<= 1;
			} while (sourceId == edgeSourceIds[edgeIdx]);
		}
		return -1;
	}


	@Override
	public int traverse(Graph graph, int sourceId, int[] targetIds, int[] blockedVertexIds, float maxCost,
			Properties params) {
		init(graph, maxCost, params);
		// No single target to aim at, so the nearest target is searched by plain Dijkstra.
		heuristicFactor = 0;
		initPqAndWgb(blockedVertexIds);
		startWithVertex(sourceId);
		return traverseInternal(targetIds);
	}


	@Override
	public void traverse(Graph graph, int fromSourceId, int toTargetId, float maxCost, Properties params) {
		init(graph, maxCost, params);
		// Only the single target is passed, so the traversal stops as soon as that vertex is
		// closed; the A* heuristic must be set up before startWithVertex inserts the first queue
		// entries, since their priority includes it.
		initPqAndWgb(null);
		initAStar(toTargetId);
		startWithVertex(fromSourceId);
		traverseInternal(toTargetId);
	}


	@Override
	public void traverse(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
		traverse(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
	}


	@Override
	public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
		traverse(graph, sourceId, targetId, maxCost, params);
		if (!isVisited(targetId))
			return null;
		return makePath(targetId);
	}


	@Override
	public int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
		return findPath(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
	}


	@Override
	public final int[] makePath(int toTargetId) {

		if (!isVisited(toTargetId))
			return null;

		int[] edgeSourceIds = graph.getEdgeSourceIds();

		final int INITIAL_CAPACITY = 1000;

		int[] pathIds = new int[INITIAL_CAPACITY];

		int n = 0;
		int targetId = toTargetId;
		for (;;) {
			if (pathIds.length == n) {
				pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
			}
			// Source and blocked vertices hold -1; masking off the sign bit gives
			// Integer.MAX_VALUE, which ends the walk back.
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
				// The buffer grows only when its length falls below the current vertex id, and n
				// never exceeds that id, so writes stay in bounds.
				if (buffer.length < vertexId) {
					buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5));
				}
				buffer[n++] = vertexId;
			}
		}
		return Arrays.copyOf(buffer, n);
	}


	@Override
	public final boolean isVisited(int vertexId) {
		if (vertexId < 1 || vertexId > wgbs.length - 1)
			return false;
		// Closed, source and blocked vertices are all negative and count as visited.
		return wgbs[vertexId] < 0;
	}

	/* Hook for Override heuristic of vertex */
	protected double calcVertexCost(int targetVertexId) {
		double heuristicCosts = 0;
		if (heuristicFactor != 0) {
			heuristicCosts = GeoUtils.calcDistanceEuklidCoarse(lats[targetVertexId], lons[targetVertexId], targetLat,
					targetLon);
			heuristicCosts *= heuristicFactor;
			return heuristicCosts;
		}

		return heuristicCosts;
	}

	/* Hook for Override speed of edge */
	protected double calcEdgeCost(int edgeIdx, int fromEdgeIdx) {
		return edgeCosts[edgeIdx];
	}


	private void pqGrow() {
		pqCapacity += PQ_INITIAL_CAPACITY;
		pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
		pqCostsR = Arrays.copyOf(pqCostsR, pqCapacity);
		pqCostsH = Arrays.copyOf(pqCostsH, pqCapacity);
		log.debug("Priority queue capacity increased to " + pqCapacity);
	}


	private void pqInsertOrUpdate(int edgeIdx, double costR, int targetId) {

		int pqPos = wgbs[targetId];

		if (0 == pqPos) {
			// vertex is new, add node
			pqPos = ++pqSize;
			if (debugPqMaxSize < pqPos) {
				debugPqMaxSize = pqPos;
			}
			// Position 0 is unused, so capacity must exceed pqSize; growing when they become equal
			// keeps index pqPos valid.
			if (pqSize >= pqCapacity) {
				pqGrow();
			}
			pqEdgeIdxs[pqPos] = edgeIdx;
			pqCostsR[pqPos] = costR;
			pqCostsH[pqPos] = costR + calcVertexCost(targetId);
			wgbs[targetId] = pqPos;

		} else if (pqCostsR[pqPos] > costR) {
			// vertex is to update
			double costH = pqCostsH[pqPos] - pqCostsR[pqPos];
			pqEdgeIdxs[pqPos] = edgeIdx;
			pqCostsR[pqPos] = costR;
			pqCostsH[pqPos] = costR + costH;
		} else {
			return;
		}

		pqUpheap(pqPos);
	}


	private void pqRemove() {
		pqrEdgeIdx = pqEdgeIdxs[1];
		pqrCostR = pqCostsR[1];
		// Swapping the root with the last element also rewrites wgbs for both vertices; the
		// removed vertex's wgbs entry is then overwritten by the caller when it is closed.
		pqSwap(1, pqSize);
		pqSize--;
		pqDownheap(1);
	}


	private void pqSwap(int pos1, int pos2) {
		int[] edgeTargetIds = graph.getEdgeTargetIds();

		int edgeIdx1 = pqEdgeIdxs[pos1];
		double costR1 = pqCostsR[pos1];
		double costH1 = pqCostsH[pos1];
		int edgeIdx2 = pqEdgeIdxs[pos2];
		double costR2 = pqCostsR[pos2];
		double costH2 = pqCostsH[pos2];

		pqEdgeIdxs[pos1] = edgeIdx2;
		pqCostsR[pos1] = costR2;
		pqCostsH[pos1] = costH2;
		pqEdgeIdxs[pos2] = edgeIdx1;
		pqCostsR[pos2] = costR1;
		pqCostsH[pos2] = costH1;

		int targetId1 = edgeTargetIds[edgeIdx1];
		int targetId2 = edgeTargetIds[edgeIdx2];

		// wgbs must follow every move so pqInsertOrUpdate() finds a vertex's current heap
		// position.
		wgbs[targetId1] = pos2;
		wgbs[targetId2] = pos1;
	}


	private void pqUpheap(int pos) {
		while (pos != 1) {
			int parentPos = pos >> 1;
			// Equal costs still swap upward, so a newly inserted entry rises above equal-cost
			// peers.
			if (pqCostsH[parentPos] < pqCostsH[pos])
				break;
			pqSwap(pos, parentPos);
			pos = parentPos;
		}
	}


	private void pqDownheap(int pos) {
		int childPos = pos << 1;

		while (childPos <= pqSize) {
			int childRightPos = childPos + 1;
			if (childRightPos <= pqSize) {
				if (pqCostsH[childRightPos] < pqCostsH[childPos]) {
					childPos = childRightPos;
				}
			}
			if (pqCostsH[pos] < pqCostsH[childPos])
				break;
			pqSwap(pos, childPos);
			pos = childPos;
			childPos = pos << 1;
		}
	}

}
