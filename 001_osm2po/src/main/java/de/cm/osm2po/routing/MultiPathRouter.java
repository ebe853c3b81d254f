package de.cm.osm2po.routing;

/**
 * A router that may start from several source vertices at once and run to several targets.
 */
public interface MultiPathRouter extends SingleTargetRouter {

}
