package de.cm.osm2po.converter.graph;

import de.cm.osm2po.model.Edge;

/**
 * Hook into the graph build, chosen by the config key {@code graph.build.interceptor.class}.
 */
public interface GraphBuildInterceptor {

	/**
	 * Called for every segment before it is written. The segment carries its vertices, way id,
	 * flags, speed, length, name and geometry; the hook may change them. The hours are computed
	 * from km and km/h after this call.
	 * @param edge the segment, its id is the forward edge id
	 * @return false to leave the segment out of the graph
	 */
	boolean intercept(Edge edge);

}
