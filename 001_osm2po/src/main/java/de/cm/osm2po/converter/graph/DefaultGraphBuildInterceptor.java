package de.cm.osm2po.converter.graph;

/**
 * The graph build interceptor used when {@code graph.build.interceptor.class} is not set.
 */
public class DefaultGraphBuildInterceptor implements GraphBuildInterceptor {

}
