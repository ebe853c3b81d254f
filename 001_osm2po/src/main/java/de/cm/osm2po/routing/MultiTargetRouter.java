package de.cm.osm2po.routing;

/**
 * A router that knows the cost at which each visited vertex was reached.
 */
public interface MultiTargetRouter extends SingleTargetRouter {

	/**
	 * @param vertexId a visited vertex
	 * @return the cost of reaching it
	 */
	float getCost(int vertexId);

}
