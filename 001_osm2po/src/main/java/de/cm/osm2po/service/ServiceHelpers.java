package de.cm.osm2po.service;

import de.cm.osm2po.model.Bounding;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayNode;

import java.util.Properties;

/**
 * Static helpers of the service handlers: reading request parameters, resolving nodes and
 * keeping the UI state.
 */
public class ServiceHelpers {

	private ServiceHelpers() {
	}

	/**
	 * @return the request parameter as a number, or the default if it is missing
	 */
	public static double parseDoubleProperty(Properties request, String key, double defaultValue) {
		throw new UnsupportedOperationException("[E]");
	}

	/**
	 * Resolves a source or target parameter into a node of the graph.
	 * @param overlay true if the node may lie on an edge, false to bind it to a vertex
	 * @param isSource true for the source, false for the target
	 */
	public static OverlayNode parseNode(Graph graph, String strNode, boolean overlay, boolean isSource) {
		throw new UnsupportedOperationException("[E]");
	}

	/**
	 * @return the bounding box given in the request
	 */
	public static Bounding parseBounding(Properties request) {
		throw new UnsupportedOperationException("[E]");
	}

	public static void saveUiState(String key, String value) {
		throw new UnsupportedOperationException("[E]");
	}

	/**
	 * @return the state saved under the key, or null
	 */
	public static String loadUiState(String key) {
		throw new UnsupportedOperationException("[E]");
	}
}
