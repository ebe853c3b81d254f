package de.cm.osm2po.routing;

import java.util.Properties;

/**
 * A router that traverses from one source vertex until the first of several target vertices is
 * reached, without entering blocked vertices.
 */
public interface NearestTargetRouter extends SingleTargetRouter {

	/**
	 * @param blockedVertexIds vertices not to enter, may be null
	 * @return the target vertex reached first, -1 if none
	 */
	int traverse(Graph graph, int sourceId, int[] targetIds, int[] blockedVertexIds, float maxCost,
			Properties params);

}
