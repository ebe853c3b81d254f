package de.cm.osm2po.converter.graph;

import de.cm.osm2po.model.Edge;

/**
 * The graph build interceptor used when {@code graph.build.interceptor.class} is not set: keeps
 * every segment as it is.
 */
public class DefaultGraphBuildInterceptor implements GraphBuildInterceptor {

	@Override
	public boolean intercept(Edge edge) {
		// Returning true keeps the segment, and the edge is left untouched.
		return true;
	}

}
