package de.cm.osm2po.service;

/**
 * Guards heavy requests: a handler calls {@link #checkResources()} before heavy work, and the
 * service calls {@link #resourcesReleased()} when the request is done.
 */
public interface ServiceResourcesChecker {

	/**
	 * An exception thrown here stops the request before its heavy work.
	 */
	public void checkResources() throws Exception;

	public void resourcesReleased();
}
