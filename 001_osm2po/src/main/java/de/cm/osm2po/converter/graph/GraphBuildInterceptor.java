package de.cm.osm2po.converter.graph;

/**
 * Hook into the graph build, chosen by the config key {@code graph.build.interceptor.class}.
 */
public interface GraphBuildInterceptor {

}
