package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

/**
 * A router that searches from one source vertex to one target vertex. It keeps its state after a
 * traversal, so that paths and visited vertices can be read, and must be reset before it is used
 * again. Configured as {@code router.N.class}.
 */
public interface SingleTargetRouter {

	/**
	 * Clears the state the last traversal left; needed before each new traversal.
	 */
	void reset();

	void setLog(Log log);

	/**
	 * Keeps its results for makePath, getVisited and isVisited until reset.
	 */
	void traverse(Graph graph, int sourceId, int targetId, float maxCost, Properties params);

	void traverse(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params);

	/**
	 * @return the edge indexes from source to target, null if the target was not reached
	 */
	int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params);

	/**
	 * @return the edge indexes from source to target, null if the target was not reached
	 */
	int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params);

	/**
	 * @return the edge indexes from the source to this target of the last traversal, null if it
	 *         was not visited
	 */
	int[] makePath(int targetId);

	/**
	 * @return the vertex ids the last traversal visited
	 */
	int[] getVisited();

	/**
	 * Answers for the last traversal.
	 */
	boolean isVisited(int vertexId);

}
