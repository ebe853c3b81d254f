package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.util.Properties;

/**
 * The routable graph read from a graph file ({@code <prefix>_2po.gph}). Vertex ids start at 1.
 * Edges are held in parallel arrays indexed by edge index and grouped by source vertex: the
 * outgoing edges of a vertex follow each other from {@code getEdgeEntries()[vertexId]} on. An
 * edge id with the highest bit set and the lowest bit clear is a wrong-way edge.
 */
public class Graph {

	/**
	 * Opens a graph file.
	 * @param graphFile the graph file
	 * @param log the log
	 * @param supports bit set of the parts to load: 1 vertex coordinates, 2 edge flags,
	 *        4 in memory, 8 reverse, 0x10 edge raster, 0x20 vertex raster, 0x40 barriers,
	 *        0x80 extensions
	 * @param flag every caller passes false; its meaning is decided with the file format
	 * @param props the properties, may be null
	 */
	public Graph(File graphFile, Log log, int supports, boolean flag, Properties props) {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * @param file a file
	 * @return true if the file exists and is a graph file
	 */
	public static boolean isGraphFile(File file) {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * @param edgeId an edge id
	 * @return true if the edge runs against the direction of its way
	 */
	public static boolean isReverse(int edgeId) {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * @param edgeId an edge id
	 * @return true if the edge belongs to a one-way
	 */
	public static boolean isOneWay(int edgeId) {
		throw new UnsupportedOperationException("[D]");
	}

	public void close() {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * @param support a bit of the constructor's supports
	 * @return true if this part was loaded
	 */
	public boolean isSupported(int support) {
		throw new UnsupportedOperationException("[D]");
	}

	public int getGraphId() {
		throw new UnsupportedOperationException("[D]");
	}

	public boolean containsWrongWays() {
		throw new UnsupportedOperationException("[D]");
	}

	public float getMinLat() {
		throw new UnsupportedOperationException("[D]");
	}

	public float getMinLon() {
		throw new UnsupportedOperationException("[D]");
	}

	public float getMaxLat() {
		throw new UnsupportedOperationException("[D]");
	}

	public float getMaxLon() {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * @return latitude per vertex id
	 */
	public float[] getLats() {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * @return longitude per vertex id
	 */
	public float[] getLons() {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * @return index of the first outgoing edge per vertex id
	 */
	public int[] getEdgeEntries() {
		throw new UnsupportedOperationException("[D]");
	}

	public int[] getEdgeIds() {
		throw new UnsupportedOperationException("[D]");
	}

	public int[] getEdgeSourceIds() {
		throw new UnsupportedOperationException("[D]");
	}

	public int[] getEdgeTargetIds() {
		throw new UnsupportedOperationException("[D]");
	}

	public float[] getEdgeCostsKm() {
		throw new UnsupportedOperationException("[D]");
	}

	public float[] getEdgeCostsH() {
		throw new UnsupportedOperationException("[D]");
	}

	public int[] getEdgeFlags() {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * @return per edge index a bit set: bit k forbids turning into the k-th outgoing edge of the
	 *         edge's target vertex
	 */
	public byte[] getEdgeNoTurnBits() {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * @return zone to edge index pairs
	 */
	public IntIntBag getEdgeRasterBag() {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * @return edge index per edge id - 1
	 */
	public int[] createTransformedEdgeIndex() {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * @param id the extension's id
	 * @param clazz the extension's clazz
	 * @return the extension, null if the graph has none with this id and clazz
	 */
	public Var<?> getExtension(byte id, byte clazz) {
		throw new UnsupportedOperationException("[D]");
	}

	public LatLons lookupGeometry(int edgeIdx) {
		throw new UnsupportedOperationException("[D]");
	}

	public VarString lookupEdgeName(int edgeIdx) {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * @return the closest vertex id, less than 1 if none was found
	 */
	public int findClosestVertexId(float lat, float lon) {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * @param lat latitude
	 * @param lon longitude
	 * @param radius search radius
	 * @param maxVertices maximum number of vertex ids returned
	 * @return the vertex ids found
	 */
	public int[] findClosestVertexIdsSphere(float lat, float lon, float radius, int maxVertices) {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * @param lat latitude
	 * @param lon longitude
	 * @param maxEdges maximum number of edge indexes returned
	 * @return edge indexes close to the position
	 */
	public int[] findCloseEdges(float lat, float lon, int maxEdges) {
		throw new UnsupportedOperationException("[D]");
	}

	public int[] findVerticesByClazz(byte clazz) {
		throw new UnsupportedOperationException("[D]");
	}

	public int[] findOutgoingEdges(int vertexId) {
		throw new UnsupportedOperationException("[D]");
	}

	public int[] findIncomingEdges(int vertexId) {
		throw new UnsupportedOperationException("[D]");
	}

}
