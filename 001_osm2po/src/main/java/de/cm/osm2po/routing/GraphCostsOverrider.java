package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.io.File;

/**
 * Replaces edge costs of a loaded graph with costs read from a file and puts the original costs
 * back.
 */
public class GraphCostsOverrider {

	/**
	 * @param graph the graph whose costs are overridden
	 * @param flag every caller passes true; its meaning is decided with the implementation
	 * @param log the log
	 */
	public GraphCostsOverrider(Graph graph, boolean flag, Log log) {
		throw new UnsupportedOperationException("[J]");
	}

	/**
	 * @param file a diff file in PostgreSQL binary copy format
	 */
	public void overrideCostsFromPgBinary(File file) {
		throw new UnsupportedOperationException("[J]");
	}

	public void resetToOriginalCosts() {
		throw new UnsupportedOperationException("[J]");
	}

	public void close() {
		throw new UnsupportedOperationException("[J]");
	}

}
