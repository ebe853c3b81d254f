package de.cm.osm2po.postp;

import de.cm.osm2po.routing.Graph;

/**
 * Router of the multi-level builder: traverses from a vertex within one raster cell on edges of
 * the current level, so that paths between the cell's exits can be read afterwards.
 */
public class MlgExtensionBuilderRouter {

	public void reset() {
		throw new UnsupportedOperationException("[G]");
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
		throw new UnsupportedOperationException("[G]");
	}

	public boolean isVisited(int vertexId) {
		throw new UnsupportedOperationException("[G]");
	}

	/**
	 * @param targetId a visited vertex
	 * @return the edge indexes from the source to the target
	 */
	public int[] makePath(int targetId) {
		throw new UnsupportedOperationException("[G]");
	}

}
