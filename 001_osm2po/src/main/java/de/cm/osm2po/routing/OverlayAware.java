package de.cm.osm2po.routing;

/**
 * Marks a router that routes on an overlay graph, whose nodes may lie on edges and not only on
 * vertices.
 */
public interface OverlayAware {

}
