package de.cm.osm2po.routing;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

import java.util.Properties;

/**
 * A routing position that either sits on a graph vertex (it then keeps the vertex id) or lies on
 * an edge at a ratio between its source and target. The {@link OverlayGraph} gives nodes on an
 * edge their own vertex ids after the graph's ids and splits the edge at them.
 */
public class OverlayNode implements Var<OverlayNode> {

	/** number of close edges snap looks at */
	private static final int SNAP_EDGES = 16;

	/** a position closer than this (degrees, about 1 m) to an end of its edge is on the vertex */
	private static final double VERTEX_DEGREES = 1e-5;

	/**
	 * The vertex id for a node on a vertex; a node on an edge gets its overlay id through setId.
	 */
	private int id;
	float lat;
	float lon;
	/** the graph edge this node lies on, 0 for none (edge index 0 is the graph's virtual edge) */
	private int edgeIdx;
	private float ratio;
	private boolean onVertex;
	private boolean inserted;

	public OverlayNode() {
	}

	/**
	 * A node on the graph vertex with the given id.
	 */
	public OverlayNode(int id) {
		this.id = id;
		this.onVertex = true;
	}

	/**
	 * A node at a coordinate, not yet bound to the graph; see {@link #snap(Graph, Properties)}.
	 */
	public OverlayNode(float lat, float lon) {
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * Binds this node to the closest vertex or edge of the graph. A position that falls on an
	 * end of the closest edge binds to that vertex.
	 * @return false if nothing close was found
	 */
	public boolean snap(Graph graph, Properties params) {
		// findCloseEdges may return null; the loop condition then skips the search and leaves
		// minDist at MAX_VALUE.
		int[] edgeIdxs = graph.findCloseEdges(lat, lon, SNAP_EDGES);
		double minDist = Double.MAX_VALUE, length = 0;
		for (int i = 0; null != edgeIdxs && i < edgeIdxs.length; i++) {
			double[] p = project(geometry(graph, edgeIdxs[i]), lat, lon);
			if (p[0] < minDist) {
				minDist = p[0];
				edgeIdx = edgeIdxs[i];
				// ratio and length come from the closest edge only; a later edge replaces them
				// only when strictly closer.
				ratio = (float) p[1];
				length = p[2];
			}
		}
		// No close edge: bind to the closest vertex, where an id below 1 means none. Otherwise
		// ratio * length is the planar distance in degrees from the source. For example, ratio
		// 0.0001 on a 0.05 degree edge gives 5e-6, which is under VERTEX_DEGREES, so the node
		// binds to the source.
		if (Double.MAX_VALUE == minDist) {
			int vertexId = graph.findClosestVertexId(lat, lon);
			if (vertexId < 1) return false;
			bindToVertex(graph, vertexId);
		} else if (ratio * length < VERTEX_DEGREES) {
			bindToVertex(graph, graph.getEdgeSourceIds()[edgeIdx]);
		} else if ((1 - ratio) * length < VERTEX_DEGREES) {
			bindToVertex(graph, graph.getEdgeTargetIds()[edgeIdx]);
		} else {
			onVertex = false;
			// Cutting at the same ratio twice yields the projected point, which moves this node's
			// coordinate onto the edge.
			long coord = cut(geometry(graph, edgeIdx), ratio, ratio).getCoord(0);
			lat = (float) LatLon.latOf(coord);
			lon = (float) LatLon.lonOf(coord);
		}
		return true;
	}

	/**
	 * Clears edgeIdx and ratio so the node no longer counts as on an edge.
	 */
	private void bindToVertex(Graph graph, int vertexId) {
		id = vertexId;
		onVertex = true;
		edgeIdx = 0;
		ratio = 0f;
		lat = graph.getLats()[vertexId];
		lon = graph.getLons()[vertexId];
	}

	/**
	 * Creates the overlay edge that runs from one node to the other along the edge they share.
	 * @return null if they share no edge
	 */
	public static OverlayEdge createOverlayEdge(Graph graph, OverlayNode source, OverlayNode target) {
		// Only a node on an edge names the edge; two vertex nodes give index 0 and thus null.
		int edgeIdx = source.isOnEdge() ? source.edgeIdx : target.edgeIdx;
		if (edgeIdx <= 0 || (source.isOnEdge() && target.isOnEdge() && source.edgeIdx != target.edgeIdx)) {
			return null;
		}
		// A vertex node must be an end of the edge, else its ratio is -1 and no edge is made.
		float r1 = source.ratioOn(graph, edgeIdx, true);
		float r2 = target.ratioOn(graph, edgeIdx, false);
		if (r1 < 0f || r2 < 0f) return null;
		if (r1 > r2) { // against the edge's direction
			OverlayEdge forward = createOverlayEdge(graph, target, source);
			return null == forward ? null : forward.copyReversed(graph);
		}
		// Costs scale with the share of the edge, e.g. ratios 0.25 to 0.75 of a 2 km edge give 1
		// km.
		float part = r2 - r1;
		return new OverlayEdge(edgeIdx, source.id, target.id, graph.getEdgeCostsKm()[edgeIdx] * part,
				graph.getEdgeCostsH()[edgeIdx] * part, cut(geometry(graph, edgeIdx), r1, r2));
	}

	/**
	 * @return this node's position on the edge, -1 if it is not on it. A vertex at both ends
	 *         (a loop) is the start if it begins the part, else the end.
	 */
	private float ratioOn(Graph graph, int edgeIdx, boolean isStart) {
		if (isOnEdge()) return ratio;
		boolean isSource = id == graph.getEdgeSourceIds()[edgeIdx];
		boolean isTarget = id == graph.getEdgeTargetIds()[edgeIdx];
		if (isSource && (isStart || !isTarget)) return 0f;
		return isTarget ? 1f : -1f;
	}

	/**
	 * @return the edge's coordinates from its source to its target, a straight line if the
	 *         graph holds none
	 */
	private static LatLons geometry(Graph graph, int edgeIdx) {
		LatLons geometry = graph.lookupGeometry(edgeIdx);
		// Fewer than two points make no line, so the straight segment between the edge's end
		// vertices is used.
		if (null == geometry || geometry.getSize() < 2) {
			int sourceId = graph.getEdgeSourceIds()[edgeIdx];
			int targetId = graph.getEdgeTargetIds()[edgeIdx];
			geometry = new LatLons()
					.append(graph.getLats()[sourceId], graph.getLons()[sourceId])
					.append(graph.getLats()[targetId], graph.getLons()[targetId]);
		}
		return geometry;
	}

	/** cumulated planar lengths of a line, longitudes shrunk by the cosine of the latitude */
	private static double[] lengths(LatLons line) {
		double[] lengths = new double[line.getSize()];
		// One cosine, from the first point, serves the whole line; project uses the same factor so
		// lengths and projections agree.
		double cos = Math.cos(Math.toRadians(LatLon.latOf(line.getCoord(0))));
		for (int i = 1; i < lengths.length; i++) {
			long c1 = line.getCoord(i - 1), c2 = line.getCoord(i);
			double dy = LatLon.latOf(c2) - LatLon.latOf(c1);
			double dx = (LatLon.lonOf(c2) - LatLon.lonOf(c1)) * cos;
			lengths[i] = lengths[i - 1] + Math.sqrt(dx * dx + dy * dy);
		}
		return lengths;
	}

	/**
	 * @return the planar distance of the position to the line, the ratio of the closest point
	 *         along the line and the line's planar length
	 */
	private static double[] project(LatLons line, double lat, double lon) {
		double[] lengths = lengths(line);
		double cos = Math.cos(Math.toRadians(LatLon.latOf(line.getCoord(0))));
		double minDist = Double.MAX_VALUE, at = 0;
		for (int i = 1; i < lengths.length; i++) {
			long c1 = line.getCoord(i - 1), c2 = line.getCoord(i);
			double x1 = LatLon.lonOf(c1) * cos, y1 = LatLon.latOf(c1);
			double dx = LatLon.lonOf(c2) * cos - x1, dy = LatLon.latOf(c2) - y1;
			double px = lon * cos - x1, py = lat - y1;
			double len2 = dx * dx + dy * dy;
			// t is clamped to 0..1 so the closest point stays within the segment; a zero-length
			// segment gives its start.
			double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / len2));
			double ex = px - t * dx, ey = py - t * dy;
			// The distance stays squared; it is only compared, also across edges in snap.
			double dist = ex * ex + ey * ey;
			if (dist < minDist) {
				minDist = dist;
				at = lengths[i - 1] + t * (lengths[i] - lengths[i - 1]);
			}
		}
		double total = lengths[lengths.length - 1];
		// A line of zero length gives ratio 0.
		return new double[] { minDist, total == 0 ? 0 : at / total, total };
	}

	/**
	 * @return the part of the line between two ratios along it
	 */
	private static LatLons cut(LatLons line, float r1, float r2) {
		double[] lengths = lengths(line);
		double total = lengths[lengths.length - 1];
		double from = r1 * total, to = r2 * total;
		LatLons part = new LatLons();
		for (int i = 1; i < lengths.length; i++) {
			double l1 = lengths[i - 1], l2 = lengths[i];
			// The first point is the one at 'from'; inner points follow, except at the end of
			// zero-length segments, so no point is repeated.
			if (part.getSize() == 0 && from <= l2) part.append(interpolate(line, lengths, i, from));
			if (part.getSize() > 0) {
				// With r1 == r2 the part is two equal points.
				if (to <= l2) return part.append(interpolate(line, lengths, i, to));
				if (l2 > l1) part.append(line.getCoord(i));
			}
		}
		// Reached when 'from' lies beyond the last length, e.g. by float rounding; the last
		// coordinate is then the whole part.
		return part.getSize() > 0 ? part : part.append(line.getCoord(line.getSize() - 1));
	}

	/** the point at a length inside the segment that ends at index i */
	private static long interpolate(LatLons line, double[] lengths, int i, double at) {
		double l1 = lengths[i - 1], l2 = lengths[i];
		double t = l2 == l1 ? 0 : (at - l1) / (l2 - l1);
		long c1 = line.getCoord(i - 1), c2 = line.getCoord(i);
		return LatLon.toCoord(LatLon.latOf(c1) + t * (LatLon.latOf(c2) - LatLon.latOf(c1)),
				LatLon.lonOf(c1) + t * (LatLon.lonOf(c2) - LatLon.lonOf(c1)));
	}

	public boolean isOnVertex() {
		return onVertex;
	}

	public boolean isOnEdge() {
		// A node with edgeIdx 0 is never on an edge, even when onVertex is false.
		return !onVertex && edgeIdx > 0;
	}

	/**
	 * @return true once an {@link OverlayGraph} has given this node its overlay id
	 */
	public boolean isInserted() {
		return inserted;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
		// Setting the id marks the node as inserted; the flag is written to the stream.
		this.inserted = true;
	}

	public int getEdgeIdx() {
		return edgeIdx;
	}

	/**
	 * @return the position on the edge, from its source (0) to its target (1)
	 */
	public float getRatio() {
		return ratio;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public void setLon(float lon) {
		this.lon = lon;
	}

	@Override
	public String toString() {
		return "OverlayNode " + id + " (" + lat + "," + lon + ") "
				+ (onVertex ? "on vertex" : "on edge " + edgeIdx + " at " + ratio);
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(id);
		outStream.writeInt(Float.floatToIntBits(lat));
		outStream.writeInt(Float.floatToIntBits(lon));
		outStream.writeInt(edgeIdx);
		outStream.writeInt(Float.floatToIntBits(ratio));
		// Bit 0 holds onVertex, bit 1 inserted; readFromStream reads the fields back in this exact
		// order.
		outStream.writeByte((byte) ((onVertex ? 1 : 0) | (inserted ? 2 : 0)));
	}

	@Override
	public OverlayNode readFromStream(InStream inStream) {
		id = inStream.readInt();
		lat = Float.intBitsToFloat(inStream.readInt());
		lon = Float.intBitsToFloat(inStream.readInt());
		edgeIdx = inStream.readInt();
		ratio = Float.intBitsToFloat(inStream.readInt());
		byte flags = inStream.readByte();
		onVertex = (flags & 1) != 0;
		inserted = (flags & 2) != 0;
		return this;
	}
}
