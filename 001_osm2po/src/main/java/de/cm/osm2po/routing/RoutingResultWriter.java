package de.cm.osm2po.routing;

import de.cm.osm2po.misc.GeoJsonBuilder;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.VarString;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes routing results (paths, vertices, positions) to a stream as CSV or GeoJSON.
 * <p>
 * CSV lines: an edge is "index,sourceId,targetId,km,h,name", a vertex "id,lat,lon", a position
 * "id,lat,lon,edgeIndex,ratio" (id 0 and ratio 0 if it is not a vertex or not on an edge).
 * GeoJSON features carry the same values as properties.
 * </p>
 */
public class RoutingResultWriter {

	private RoutingResultWriter() {
	}

	/**
	 * Writes the graph edges with the given indices as a GeoJSON FeatureCollection.
	 */
	public static void writePathAsFeatureCollection(OutputStream os, Graph graph, int[] path) {
		// Graph edge indices become overlay edges, so both path writers share one format.
		writePathAsFeatureCollection(os, graph, OverlayGraph.translatePath(graph, path));
	}

	public static void writePathAsFeatureCollection(OutputStream os, Graph graph, OverlayEdge[] path) {
		GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();
		for (OverlayEdge oe : path) {
			// Overlay edges carry the geometry cut to their part; otherwise the graph's full
			// geometry is looked up.
			LatLons geometry = null != oe.geometry ? oe.geometry : graph.lookupGeometry(oe.edgeIdx);
			fc.addLine(geometry)
					.with("index", oe.edgeIdx)
					.with("source", oe.sourceId)
					.with("target", oe.targetId)
					.with("km", oe.getKm())
					.with("h", oe.getH())
					.with("name", graph.lookupEdgeName(oe.edgeIdx));
		}
		// Ends the line, so that a batch of routes prints one collection per line.
		write(os, fc.flush() + "\n");
	}

	public static void writePathAsCsv(OutputStream os, Graph graph, OverlayEdge[] path) {
		StringBuilder sb = new StringBuilder(path.length * 64);
		for (OverlayEdge oe : path) {
			VarString name = graph.lookupEdgeName(oe.edgeIdx);
			// The name is quoted with inner quotes doubled, so commas and quotes inside it keep
			// the line at six fields; no name gives an empty quoted field.
			sb.append(oe.edgeIdx).append(',').append(oe.sourceId).append(',').append(oe.targetId)
					.append(',').append(oe.getKm()).append(',').append(oe.getH()).append(",\"")
					.append(null == name ? "" : name.toString().replace("\"", "\"\"")).append("\"\n");
		}
		write(os, sb.toString());
	}

	public static void writeVerticesAsCsv(OutputStream os, Graph graph, int[] vertexIds) {
		StringBuilder sb = new StringBuilder(vertexIds.length * 32);
		for (int vertexId : vertexIds) {
			appendVertexCsv(sb, vertexId, graph.getLats()[vertexId], graph.getLons()[vertexId]).append('\n');
		}
		write(os, sb.toString());
	}

	/**
	 * Writes the vertices as the ring of a GeoJSON Polygon feature.
	 */
	public static void writeVerticesAsPolygon(OutputStream os, Graph graph, int[] vertexIds) {
		LatLons ring = toLatLons(graph, vertexIds);
		// A GeoJSON ring must end at its first point, so it is closed unless it already is. An
		// empty ring stays empty.
		if (ring.getSize() > 0 && ring.getCoord(0) != ring.getCoord(ring.getSize() - 1)) {
			ring.append(ring.getCoord(0));
		}
		// The count is of the given vertices, without the closing point.
		write(os, new GeoJsonBuilder().polyFeature(new LatLons[] { ring }).with("vertices", vertexIds.length).flush());
	}

	/**
	 * Writes the vertices as a GeoJSON MultiPoint feature.
	 */
	public static void writeVerticesAsMultiPoint(OutputStream os, Graph graph, int[] vertexIds) {
		write(os, new GeoJsonBuilder().pointsFeature(toLatLons(graph, vertexIds)).with("vertices", vertexIds.length).flush());
	}

	/**
	 * Writes each vertex as a GeoJSON point feature with its cost.
	 */
	public static void writeVerticesAsFeatureCollection(OutputStream os, Graph graph, int[] vertexIds,
			float[] costs) {
		GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();
		// costs is read at the same index as vertexIds, so it must be at least as long.
		for (int i = 0; i < vertexIds.length; i++) {
			int vertexId = vertexIds[i];
			fc.addPoint(new LatLon(graph.getLats()[vertexId], graph.getLons()[vertexId]))
					.with("id", vertexId)
					.with("cost", costs[i]);
		}
		write(os, fc.flush());
	}

	/**
	 * Takes lon before lat, but the line is written as id,lat,lon.
	 */
	public static void writeVertexAsCsv(OutputStream os, int vertexId, double lon, double lat) {
		write(os, appendVertexCsv(new StringBuilder(), vertexId, lat, lon).append('\n').toString());
	}

	public static void writeVertexAsFeaturePoint(OutputStream os, int vertexId, double lon, double lat) {
		write(os, new GeoJsonBuilder().pointFeature(new LatLon(lat, lon)).with("id", vertexId).flush());
	}

	public static void writeOverlayNodeAsCsv(OutputStream os, OverlayNode overlayNode) {
		// A node that is not on a vertex is written with id 0.
		StringBuilder sb = appendVertexCsv(new StringBuilder(), overlayNode.isOnVertex() ? overlayNode.getId() : 0,
				overlayNode.lat, overlayNode.lon);
		sb.append(',').append(overlayNode.getEdgeIdx()).append(',').append(overlayNode.getRatio()).append('\n');
		write(os, sb.toString());
	}

	public static void writeOverlayNodeAsFeaturePoint(OutputStream os, OverlayNode overlayNode) {
		write(os, new GeoJsonBuilder().pointFeature(new LatLon(overlayNode.lat, overlayNode.lon))
				.with("id", overlayNode.isOnVertex() ? overlayNode.getId() : 0)
				.with("index", overlayNode.getEdgeIdx())
				.with("ratio", overlayNode.getRatio())
				.flush());
	}

	private static StringBuilder appendVertexCsv(StringBuilder sb, int vertexId, double lat, double lon) {
		return sb.append(vertexId).append(',').append(Utils.roundE7(lat)).append(',').append(Utils.roundE7(lon));
	}

	private static LatLons toLatLons(Graph graph, int[] vertexIds) {
		LatLons latLons = new LatLons();
		for (int vertexId : vertexIds) {
			latLons.append(graph.getLats()[vertexId], graph.getLons()[vertexId]);
		}
		return latLons;
	}

	private static void write(OutputStream os, String s) {
		try {
			os.write(s.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Wrapped unchecked so the writers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
