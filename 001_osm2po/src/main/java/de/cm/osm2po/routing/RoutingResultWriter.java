package de.cm.osm2po.routing;

import java.io.OutputStream;

/**
 * Writes routing results (paths, vertices, positions) to a stream as CSV or GeoJSON.
 */
public class RoutingResultWriter {

	private RoutingResultWriter() {
	}

	/**
	 * Writes the graph edges with the given indices as a GeoJSON FeatureCollection.
	 */
	public static void writePathAsFeatureCollection(OutputStream os, Graph graph, int[] path) {
		throw new UnsupportedOperationException("[E]");
	}

	public static void writePathAsFeatureCollection(OutputStream os, Graph graph, OverlayEdge[] path) {
		throw new UnsupportedOperationException("[E]");
	}

	public static void writePathAsCsv(OutputStream os, Graph graph, OverlayEdge[] path) {
		throw new UnsupportedOperationException("[E]");
	}

	public static void writeVerticesAsCsv(OutputStream os, Graph graph, int[] vertexIds) {
		throw new UnsupportedOperationException("[E]");
	}

	public static void writeVerticesAsPolygon(OutputStream os, Graph graph, int[] vertexIds) {
		throw new UnsupportedOperationException("[E]");
	}

	public static void writeVerticesAsMultiPoint(OutputStream os, Graph graph, int[] vertexIds) {
		throw new UnsupportedOperationException("[E]");
	}

	/**
	 * Writes each vertex as a GeoJSON point feature with its cost.
	 */
	public static void writeVerticesAsFeatureCollection(OutputStream os, Graph graph, int[] vertexIds,
			float[] costs) {
		throw new UnsupportedOperationException("[E]");
	}

	public static void writeVertexAsCsv(OutputStream os, int vertexId, double lon, double lat) {
		throw new UnsupportedOperationException("[E]");
	}

	public static void writeVertexAsFeaturePoint(OutputStream os, int vertexId, double lon, double lat) {
		throw new UnsupportedOperationException("[E]");
	}

	public static void writeOverlayNodeAsCsv(OutputStream os, OverlayNode overlayNode) {
		throw new UnsupportedOperationException("[E]");
	}

	public static void writeOverlayNodeAsFeaturePoint(OutputStream os, OverlayNode overlayNode) {
		throw new UnsupportedOperationException("[E]");
	}
}
