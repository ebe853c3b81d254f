package de.cm.osm2po.service;

import de.cm.osm2po.model.Bounding;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static helpers of the service handlers: reading request parameters, resolving nodes and
 * keeping the UI state.
 */
public class ServiceHelpers {

	/** UI states by key, kept as long as the service runs */
	private static final Map<String, String> uiStates = new ConcurrentHashMap<String, String>();

	private ServiceHelpers() {
	}

	/**
	 * @return the request parameter as a number, or the default if it is missing
	 */
	public static double parseDoubleProperty(Properties request, String key, double defaultValue) {
		String val = request.getProperty(key);
		if (null == val || val.trim().isEmpty()) return defaultValue;
		// A value that is no number throws NumberFormatException to the caller.
		return Double.parseDouble(val.trim());
	}

	/**
	 * Resolves a source or target parameter into a node of the graph. The parameter is a vertex
	 * id ("123") or a position "lat,lon" or "lat;lon" (the semicolon form fits into comma lists).
	 * @param overlay true if the node may lie on an edge, false to bind it to a vertex
	 * @param isSource true for the source, false for the target
	 */
	public static OverlayNode parseNode(Graph graph, String strNode, boolean overlay, boolean isSource)
			throws ServiceException {
		ErrorEnum invalid = isSource ? ErrorEnum.ERR_SOURCE_INVALID : ErrorEnum.ERR_TARGET_INVALID;
		ErrorEnum notFound = isSource ? ErrorEnum.ERR_SOURCE_NOT_FOUND : ErrorEnum.ERR_TARGET_NOT_FOUND;
		// Null gives no parts and ends as invalid; "52.5,13.4" and "52.5;13.4" both split into two
		// parts.
		String[] parts = null == strNode ? new String[0] : strNode.trim().split("[,;]");
		try {
			if (1 == parts.length) {
				int id = Integer.parseInt(parts[0].trim());
				if (id < 1) throw new ServiceException(invalid, strNode);
				// Accepted ids run from 1 to below the length of the per-vertex edge entries, e.g.
				// 1 to 99 for length 100.
				if (id >= graph.getEdgeEntries().length) throw new ServiceException(notFound, strNode);
				return new OverlayNode(id);
			}
			if (2 == parts.length) {
				float lat = Float.parseFloat(parts[0].trim());
				float lon = Float.parseFloat(parts[1].trim());
				if (overlay) {
					OverlayNode node = new OverlayNode(lat, lon);
					// A position that snaps to nothing is reported as not found, not invalid.
					if (!node.snap(graph, null)) throw new ServiceException(notFound, strNode);
					return node;
				}
				// Without overlay the position binds to the closest vertex.
				int id = graph.findClosestVertexId(lat, lon);
				if (id < 1) throw new ServiceException(notFound, strNode);
				return new OverlayNode(id);
			}
		} catch (NumberFormatException e) {
			// falls through to invalid
		}
		// Also reached for an empty value or more than two parts.
		throw new ServiceException(invalid, strNode);
	}

	/**
	 * @return the bounding box given in the request as bbox=lat1,lon1,lat2,lon2, the whole world
	 *         if it is missing
	 */
	public static Bounding parseBounding(Properties request) {
		String bbox = request.getProperty("bbox");
		if (null == bbox || bbox.trim().isEmpty()) return new Bounding(-90, -180, 90, 180);
		String[] parts = bbox.split(",");
		// Parts that are no numbers throw NumberFormatException.
		if (parts.length != 4) throw new IllegalArgumentException("bbox=lat1,lon1,lat2,lon2 expected: " + bbox);
		return new Bounding(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
				Double.parseDouble(parts[2].trim()), Double.parseDouble(parts[3].trim()));
	}

	public static void saveUiState(String key, String value) {
		uiStates.put(key, value);
	}

	/**
	 * @return the state saved under the key, or null
	 */
	public static String loadUiState(String key) {
		return uiStates.get(key);
	}
}
