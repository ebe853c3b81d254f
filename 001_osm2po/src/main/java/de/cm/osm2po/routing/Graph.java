package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The routable graph read from a graph file ({@code <prefix>_2po.gph}). Vertex ids start at 1.
 * Edges are held in parallel arrays indexed by edge index and grouped by source vertex: the
 * outgoing edges of a vertex follow each other from {@code getEdgeEntries()[vertexId]} on. An
 * edge id with the highest bit set and the lowest bit clear is a wrong-way edge.
 * <p>
 * The first and the last edge index are virtual (id, source and target 0), so that a walk over a
 * vertex's edges stops at them; a vertex without outgoing edges has the entry 0. The file format
 * is described at {@link de.cm.osm2po.converter.GraphBuilder}.
 * </p>
 */
public class Graph {

	/**
	 * The first int of a graph file; isGraphFile checks only this, the constructor also checks the
	 * version.
	 */
	private static final int MAGIC = 0x2F677068;
	private static final int VERSION = 1;
	/**
	 * Header layout: 4 ints, 4 floats and 3 ints make 44 bytes, then 4 longs end at 76. Segment
	 * records start here, so in-memory offsets are file pointers minus 76.
	 */
	private static final int HEADER_SIZE = 76;

	/** zone size of the edge raster (ZoneUtils) */
	private static final int EDGE_ZONE_SIZE = 1;

	/** rings around the zone of a position searched by findCloseEdges */
	private static final int MAX_EDGE_ZONE_RINGS = 2;

	/** cells per degree of the vertex raster */
	private static final int VERTEX_CELLS_PER_DEGREE = 100;

	private File graphFile;
	private Log log;
	private int supports;
	private Properties props;

	private int graphId;
	private boolean wrongWays;
	private float minLat, minLon, maxLat, maxLon;
	private int nVertices;
	private int nSegments;
	private long ptrVertices;

	private float[] lats;
	private float[] lons;
	private byte[] vertexClazzes;
	private int[] edgeEntries;
	private int[] edgeIds;
	private int[] edgeSourceIds;
	private int[] edgeTargetIds;
	private float[] edgeCostsKm;
	private float[] edgeCostsH;
	private int[] edgeFlags;
	private byte[] edgeNoTurnBits;
	private long[] segmentPtrs;

	/** the segment records, if held in memory */
	private byte[] segmentData;
	private RandomAccessFile raf;

	private IntIntBag edgeRasterBag;
	private IntIntBag vertexRasterBag;

	/** incoming edge indexes, grouped by target vertex */
	private int[] inEntries;
	private int[] inEdgeIdxs;

	/** extension key to {var type, data position} */
	private Map<Integer, long[]> extensionEntries = new HashMap<Integer, long[]>();
	private Map<Integer, Var<?>> extensions = new HashMap<Integer, Var<?>>();

	/**
	 * Opens a graph file.
	 * @param graphFile the graph file
	 * @param log the log
	 * @param supports bit set of the parts to load: 1 vertex coordinates, 2 edge flags,
	 *        4 in memory, 8 reverse, 0x10 edge raster, 0x20 vertex raster, 0x40 barriers,
	 *        0x80 extensions. Edge ids, vertices, costs and no-turn bits are always loaded.
	 *        4 holds the edge names and geometries in memory instead of reading them from the
	 *        file, 8 indexes the incoming edges at once (else on the first findIncomingEdges),
	 *        0x20 also loads the coordinates, 0x40 loads the vertex clazzes, without 0x80
	 *        getExtension gives null.
	 * @param quiet true loads quietly, without log messages
	 * @param props the properties, may be null
	 */
	public Graph(File graphFile, Log log, int supports, boolean quiet, Properties props) {
		this.graphFile = graphFile;
		this.log = quiet || null == log ? Log.empty() : log;
		// The vertex raster needs the coordinates, so 0x20 implies 1.
		this.supports = (supports & 0x20) != 0 ? supports | 1 : supports;
		this.props = props;

		this.log.info("Loading graph " + graphFile.getPath());
		InStream in = new InStreamDisk(graphFile);
		try {
			if (in.readInt() != MAGIC) {
				throw new RuntimeException(graphFile.getPath() + " is no graph file");
			}
			int version = in.readInt();
			if (version != VERSION) {
				throw new RuntimeException("Graph file version " + version + ", " + VERSION + " required");
			}
			graphId = in.readInt();
			wrongWays = (in.readInt() & 1) != 0;
			minLat = readFloat(in);
			minLon = readFloat(in);
			maxLat = readFloat(in);
			maxLon = readFloat(in);
			nVertices = in.readInt();
			int nEdges = in.readInt();
			nSegments = in.readInt();
			ptrVertices = in.readLong();
			in.readLong(); // edges follow the vertices
			in.readLong(); // segment index follows the edges
			long ptrExtensions = in.readLong();

			if (isSupported(4)) {
				// Segment records lie between the header and the vertices; the int cast limits
				// them to what one array can hold.
				segmentData = new byte[(int) (ptrVertices - HEADER_SIZE)];
				in.readBytes(segmentData);
			} else {
				in.skip(ptrVertices - HEADER_SIZE);
			}

			// The parts are read in file order; parts not loaded are still skipped so the
			// following ones stay aligned.
			lats = readFloats(in, nVertices, isSupported(1));
			lons = readFloats(in, nVertices, isSupported(1));
			edgeEntries = readInts(in, nVertices, true);
			vertexClazzes = readBytes(in, nVertices, isSupported(0x40));

			// Each edge array has nEdges entries, the two virtual edges included.
			edgeIds = readInts(in, nEdges, true);
			edgeSourceIds = readInts(in, nEdges, true);
			edgeTargetIds = readInts(in, nEdges, true);
			edgeCostsKm = readFloats(in, nEdges, true);
			edgeCostsH = readFloats(in, nEdges, true);
			edgeFlags = readInts(in, nEdges, isSupported(2));
			edgeNoTurnBits = readBytes(in, nEdges, true);

			// nSegments + 1 pointers, so segment s spans segmentPtrs[s] to segmentPtrs[s + 1].
			segmentPtrs = new long[nSegments + 1];
			for (int i = 0; i <= nSegments; i++) {
				segmentPtrs[i] = in.readLong();
			}

			in.skip(ptrExtensions - in.getReadIndex());
			while (!in.isEof()) {
				byte varType = in.readByte();
				int key = extensionKey(in.readByte(), in.readByte());
				long size = in.readLong();
				// The first extension with a key wins; later ones with the same key are skipped.
				if (!extensionEntries.containsKey(key)) {
					// The stored position is just past the size field, where the extension's data
					// starts.
					extensionEntries.put(key, new long[] { varType, in.getReadIndex() });
				}
				in.skip(size);
			}
		} finally {
			in.close();
		}

		// Segments and vertex clazzes that are not held in memory are read from this file on
		// demand.
		try {
			raf = new RandomAccessFile(graphFile, "r");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// These run after raf is opened: rasterEdges reads geometries through lookupGeometry.
		if (isSupported(8)) {
			indexIncomingEdges();
		}
		if (isSupported(0x10)) {
			rasterEdges();
		}
		if (isSupported(0x20)) {
			rasterVertices();
		}

		// Vertex id 0 and the two virtual edges are not counted.
		this.log.info("Graph #" + graphId + " loaded: " + Utils.DF(nVertices - 1) + " vertices, "
				+ Utils.DF(edgeIds.length - 2) + " edges, " + extensionEntries.size() + " extensions");
	}

	/**
	 * @param file a file
	 * @return true if the file exists and is a graph file
	 */
	public static boolean isGraphFile(File file) {
		if (null == file || !file.isFile()) {
			return false;
		}
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(file));
			try {
				return dis.readInt() == MAGIC;
			} finally {
				dis.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @param edgeId an edge id
	 * @return true if the edge runs against the direction of its way
	 */
	public static boolean isReverse(int edgeId) {
		// Segment s has the ids 2s+1 forward and 2s+2 reverse; the one-way bit leaves bit 0 alone.
		// Id 0 of the virtual edges counts as reverse.
		return (edgeId & 1) == 0;
	}

	/**
	 * @param edgeId an edge id
	 * @return true if the edge belongs to a one-way
	 */
	public static boolean isOneWay(int edgeId) {
		// The one-way bit is the sign bit.
		return edgeId < 0;
	}

	public void close() {
		// Extensions are disconnected before raf is closed.
		synchronized (extensions) {
			for (Var<?> extension : extensions.values()) {
				if (extension instanceof GraphExtension) {
					((GraphExtension<?>) extension).disconnect();
				}
			}
			extensions.clear();
		}
		try {
			raf.close();
		} catch (IOException e) {
			log.error(e);
		}
	}

	/**
	 * @param support a bit of the constructor's supports
	 * @return true if this part was loaded
	 */
	public boolean isSupported(int support) {
		// Every bit of the argument must be set, so a combined mask asks for all of its parts.
		return (supports & support) == support;
	}

	public int getGraphId() {
		return graphId;
	}

	public boolean containsWrongWays() {
		return wrongWays;
	}

	public float getMinLat() {
		return minLat;
	}

	public float getMinLon() {
		return minLon;
	}

	public float getMaxLat() {
		return maxLat;
	}

	public float getMaxLon() {
		return maxLon;
	}

	/**
	 * @return latitude per vertex id
	 */
	public float[] getLats() {
		return lats;
	}

	/**
	 * @return longitude per vertex id
	 */
	public float[] getLons() {
		return lons;
	}

	/**
	 * @return index of the first outgoing edge per vertex id
	 */
	public int[] getEdgeEntries() {
		return edgeEntries;
	}

	public int[] getEdgeIds() {
		return edgeIds;
	}

	public int[] getEdgeSourceIds() {
		return edgeSourceIds;
	}

	public int[] getEdgeTargetIds() {
		return edgeTargetIds;
	}

	public float[] getEdgeCostsKm() {
		return edgeCostsKm;
	}

	public float[] getEdgeCostsH() {
		return edgeCostsH;
	}

	public int[] getEdgeFlags() {
		return edgeFlags;
	}

	/**
	 * @return per edge index a bit set: bit k forbids turning into the k-th outgoing edge of the
	 *         edge's target vertex
	 */
	public byte[] getEdgeNoTurnBits() {
		return edgeNoTurnBits;
	}

	/**
	 * @return zone to edge index pairs, sorted: the zones (ZoneUtils, zone size 1) each forward
	 *         edge's geometry passes through; null without support 0x10
	 */
	public IntIntBag getEdgeRasterBag() {
		return edgeRasterBag;
	}

	/**
	 * @return edge index per edge id - 1 (without the one-way bit), 0 where the edge was left out
	 */
	public int[] createTransformedEdgeIndex() {
		// Ids run from 1 to 2 * nSegments; e.g. id 0x80000005 masks to 5 and lands at 4. Virtual
		// edges are left out.
		int[] tx = new int[2 * nSegments];
		for (int edgeIdx = 1; edgeIdx < edgeIds.length - 1; edgeIdx++) {
			tx[(edgeIds[edgeIdx] & Integer.MAX_VALUE) - 1] = edgeIdx;
		}
		return tx;
	}

	/**
	 * @param id the extension's id
	 * @param clazz the extension's clazz
	 * @return the extension, null if the graph has none with this id and clazz
	 */
	public Var<?> getExtension(byte id, byte clazz) {
		if (!isSupported(0x80)) {
			return null;
		}
		int key = extensionKey(id, clazz);
		synchronized (extensions) {
			Var<?> extension = extensions.get(key);
			long[] entry = extensionEntries.get(key);
			if (null == extension && entry != null) {
				extension = VarTypeDesk.newInstanceOf((byte) entry[0]);
				if (extension instanceof GraphExtension) {
					((GraphExtension<?>) extension).connect(graphFile, log, props);
				}
				InStream in = new InStreamDisk(graphFile);
				try {
					in.skip(entry[1]);
					extension = (Var<?>) extension.readFromStream(in);
				} finally {
					in.close();
				}
				extensions.put(key, extension);
			}
			return extension;
		}
	}

	public LatLons lookupGeometry(int edgeIdx) {
		int id = edgeIds[edgeIdx] & Integer.MAX_VALUE;
		if (0 == id) {
			return null;
		}
		// Both directions of segment s map to (id - 1) / 2 = s, e.g. ids 7 and 8 to segment 3.
		LatLons geometry = readSegment((id - 1) / 2).getGeometry();
		return isReverse(id) ? geometry.reverse() : geometry;
	}

	public VarString lookupEdgeName(int edgeIdx) {
		int id = edgeIds[edgeIdx] & Integer.MAX_VALUE;
		if (0 == id) {
			return VarString.EMPTY;
		}
		return readSegment((id - 1) / 2).getName();
	}

	/**
	 * @return the closest vertex id, less than 1 if none was found
	 */
	public int findClosestVertexId(float lat, float lon) {
		int[] candidates = null;
		if (vertexRasterBag != null) {
			// the first ring with vertices and the next one, which may hold closer ones
			int maxRing = (int) (Math.max(maxLat - minLat, maxLon - minLon) * VERTEX_CELLS_PER_DEGREE) + 1;
			for (int ring = 0; ring <= maxRing && null == candidates; ring++) {
				if (findVerticesInCells(lat, lon, ring).length > 0) {
					// A vertex one ring further out can lie closer than one in the first non-empty
					// ring, so that ring is included too.
					candidates = findVerticesInCells(lat, lon, ring + 1);
				}
			}
			if (null == candidates) {
				return -1;
			}
		}
		// Longitude differences are scaled by cos(lat); squared distances in degrees only serve to
		// compare.
		double cos = Math.cos(Math.toRadians(lat));
		int minId = -1;
		double minDist = Double.MAX_VALUE;
		// Without the raster every vertex from id 1 on is scanned.
		for (int i = 1, n = null == candidates ? nVertices : candidates.length + 1; i < n; i++) {
			int vertexId = null == candidates ? i : candidates[i - 1];
			double dLat = lats[vertexId] - lat;
			double dLon = (lons[vertexId] - lon) * cos;
			double dist = dLat * dLat + dLon * dLon;
			if (dist < minDist) {
				minDist = dist;
				minId = vertexId;
			}
		}
		return minId;
	}

	/**
	 * @param lat latitude
	 * @param lon longitude
	 * @param radius search radius in km
	 * @param maxVertices maximum number of vertex ids returned
	 * @return the vertex ids found, closest first
	 */
	public int[] findClosestVertexIdsSphere(float lat, float lon, float radius, int maxVertices) {
		int[] candidates = null;
		if (vertexRasterBag != null) {
			// a degree of latitude is about 111 km, degrees of longitude shrink towards the poles
			double cos = Math.max(Math.cos(Math.toRadians(lat)), 0.01);
			// E.g. 10 km at the equator gives 10 / 111 * 100 = 9 cells, plus one ring.
			candidates = findVerticesInCells(lat, lon, (int) (radius / 111.0 / cos * VERTEX_CELLS_PER_DEGREE) + 1);
		}
		int n = null == candidates ? nVertices - 1 : candidates.length;
		int[] ids = new int[n];
		double[] dists = new double[n];
		int nFound = 0;
		for (int i = 0; i < n; i++) {
			int vertexId = null == candidates ? i + 1 : candidates[i];
			double dist = GeoUtils.calcDistance(lat, lon, lats[vertexId], lons[vertexId]);
			// The raster only narrows the candidates; the radius test uses the real distance.
			if (dist <= radius) {
				ids[nFound] = vertexId;
				dists[nFound++] = dist;
			}
		}
		return closestFirst(ids, dists, nFound, maxVertices);
	}

	/**
	 * @param lat latitude
	 * @param lon longitude
	 * @param maxEdges maximum number of edge indexes returned
	 * @return indexes of forward edges close to the position, closest first
	 */
	public int[] findCloseEdges(float lat, float lon, int maxEdges) {
		int[] candidates = null;
		if (edgeRasterBag != null) {
			int zoneId = ZoneUtils.createZoneId(lat, lon, EDGE_ZONE_SIZE);
			for (int ring = 0; ring <= MAX_EDGE_ZONE_RINGS; ring++) {
				// Candidates are rebuilt per ring; the loop stops at the first ring giving at
				// least maxEdges, else ends with ring 2.
				candidates = null;
				for (int zone : ZoneUtils.expandZone(zoneId, ring, EDGE_ZONE_SIZE)) {
					int[] edgeIdxs = edgeRasterBag.getAll(zone);
					if (edgeIdxs != null) {
						candidates = ArrayUtils.intArrayConcat(candidates, edgeIdxs);
					}
				}
				if (candidates != null && candidates.length >= maxEdges) {
					break;
				}
			}
			if (null == candidates) {
				return new int[0];
			}
			// An edge crossing several zones is listed in each of them.
			candidates = ArrayUtils.intArrayDistinct(candidates);
		} else {
			// Without the raster all forward edges are candidates, virtual edges excluded.
			candidates = new int[edgeIds.length];
			int n = 0;
			for (int edgeIdx = 1; edgeIdx < edgeIds.length - 1; edgeIdx++) {
				if (!isReverse(edgeIds[edgeIdx])) {
					candidates[n++] = edgeIdx;
				}
			}
			candidates = Arrays.copyOf(candidates, n);
		}
		double cos = Math.cos(Math.toRadians(lat));
		double[] dists = new double[candidates.length];
		for (int i = 0; i < candidates.length; i++) {
			dists[i] = distance(lat, lon, cos, lookupGeometry(candidates[i]));
		}
		return closestFirst(candidates, dists, candidates.length, maxEdges);
	}

	public int[] findVerticesByClazz(byte clazz) {
		byte[] clazzes = vertexClazzes;
		if (null == clazzes) {
			clazzes = new byte[nVertices];
			// Clazzes follow lats, lons and edge entries, 4 bytes each per vertex: 1000 vertices
			// put them 12000 bytes past ptrVertices.
			read(ptrVertices + 12L * nVertices, clazzes);
		}
		int[] vertexIds = new int[nVertices];
		int n = 0;
		for (int vertexId = 1; vertexId < nVertices; vertexId++) {
			if (clazzes[vertexId] == clazz) {
				vertexIds[n++] = vertexId;
			}
		}
		return Arrays.copyOf(vertexIds, n);
	}

	public int[] findOutgoingEdges(int vertexId) {
		int first = edgeEntries[vertexId];
		int last = first;
		// Entry 0 means no outgoing edges; the walk ends at the next source or the virtual last
		// edge, whose source is 0.
		while (first > 0 && edgeSourceIds[last] == vertexId) {
			last++;
		}
		int[] edgeIdxs = new int[last - first];
		for (int i = first; i < last; i++) {
			edgeIdxs[i - first] = i;
		}
		return edgeIdxs;
	}

	public int[] findIncomingEdges(int vertexId) {
		// The index is built once, on the first call, under the lock.
		synchronized (this) {
			if (null == inEntries) {
				indexIncomingEdges();
			}
		}
		// Vertex v's incoming edges lie between inEntries[v] and inEntries[v + 1], so v may be up
		// to nVertices - 1.
		return Arrays.copyOfRange(inEdgeIdxs, inEntries[vertexId], inEntries[vertexId + 1]);
	}

	private void indexIncomingEdges() {
		// Counting sort by target. E.g. targets 2, 1, 2 with nVertices 3: counts [0,0,1,2], prefix
		// sums [0,0,1,3], vertex 1 gets [0,1) and vertex 2 gets [1,3).
		int[] entries = new int[nVertices + 1];
		for (int edgeIdx = 1; edgeIdx < edgeIds.length - 1; edgeIdx++) {
			entries[edgeTargetIds[edgeIdx] + 1]++;
		}
		for (int v = 1; v <= nVertices; v++) {
			entries[v] += entries[v - 1];
		}
		// Write cursors, starting at each vertex's range start.
		int[] next = Arrays.copyOf(entries, nVertices);
		int[] edgeIdxs = new int[Math.max(edgeIds.length - 2, 0)];
		for (int edgeIdx = 1; edgeIdx < edgeIds.length - 1; edgeIdx++) {
			edgeIdxs[next[edgeTargetIds[edgeIdx]]++] = edgeIdx;
		}
		inEdgeIdxs = edgeIdxs;
		// inEntries is set last, as findIncomingEdges takes it being non-null as the index being
		// complete.
		inEntries = entries;
	}

	private void rasterEdges() {
		IntIntBag bag = new IntIntBag();
		for (int edgeIdx = 1; edgeIdx < edgeIds.length - 1; edgeIdx++) {
			// Only forward edges are rastered, so findCloseEdges finds only these.
			if (!isReverse(edgeIds[edgeIdx])) {
				for (int zoneId : lookupGeometry(edgeIdx).getZoneIds(EDGE_ZONE_SIZE)) {
					bag.add(zoneId, edgeIdx);
				}
			}
		}
		bag.sort();
		edgeRasterBag = bag;
	}

	private void rasterVertices() {
		IntIntBag bag = new IntIntBag();
		for (int vertexId = 1; vertexId < nVertices; vertexId++) {
			bag.add(cellOf(lats[vertexId], lons[vertexId], 0, 0), vertexId);
		}
		bag.sort();
		vertexRasterBag = bag;
	}

	/**
	 * Cell id of the vertex raster: row in the upper, column in the lower 16 bits.
	 */
	private static int cellOf(double lat, double lon, int dRow, int dCol) {
		// Rows count from -90, columns from -180, 100 per degree: lat 52.25, lon 13.5 gives row
		// 14225, column 19350.
		int row = (int) Math.floor((lat + 90) * VERTEX_CELLS_PER_DEGREE) + dRow;
		int col = (int) Math.floor((lon + 180) * VERTEX_CELLS_PER_DEGREE) + dCol;
		// Columns reach at most 36000, which fits the lower 16 bits.
		return row << 16 | (col & 0xffff);
	}

	/**
	 * @return the vertices in the cells up to the given ring around the position's cell
	 */
	private int[] findVerticesInCells(float lat, float lon, int ring) {
		int[] vertexIds = new int[0];
		// A square of (2 * ring + 1)^2 cells: ring 0 is the position's cell, ring 2 is 25 cells.
		for (int dRow = -ring; dRow <= ring; dRow++) {
			for (int dCol = -ring; dCol <= ring; dCol++) {
				int[] ids = vertexRasterBag.getAll(cellOf(lat, lon, dRow, dCol));
				if (ids != null) {
					vertexIds = ArrayUtils.intArrayConcat(vertexIds, ids);
				}
			}
		}
		return vertexIds;
	}

	/**
	 * Planar distance, longitudes scaled by cos, from a position to a line.
	 */
	private static double distance(double lat, double lon, double cos, LatLons line) {
		double min = Double.MAX_VALUE;
		long[] coords = line.getCoords();
		for (int i = 0; i < coords.length; i++) {
			double y2 = LatLon.latOf(coords[i]) - lat;
			double x2 = (LatLon.lonOf(coords[i]) - lon) * cos;
			if (0 == i) {
				min = y2 * y2 + x2 * x2;
				continue;
			}
			double y1 = LatLon.latOf(coords[i - 1]) - lat;
			double x1 = (LatLon.lonOf(coords[i - 1]) - lon) * cos;
			double dx = x2 - x1;
			double dy = y2 - y1;
			double len = dx * dx + dy * dy;
			// Projection onto the segment, clamped to its ends; a zero-length segment uses its
			// start point.
			double t = len > 0 ? Math.max(0, Math.min(1, -(x1 * dx + y1 * dy) / len)) : 0;
			double x = x1 + t * dx;
			double y = y1 + t * dy;
			min = Math.min(min, x * x + y * y);
		}
		// A single point gives the distance to it, an empty line Double.MAX_VALUE.
		return min;
	}

	/**
	 * @return up to max of the first n ids, ordered by their distances
	 */
	private static int[] closestFirst(int[] ids, double[] dists, int n, int max) {
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		// Indexes are sorted so ids and dists stay paired; the object sort is stable, so ties keep
		// their order.
		Arrays.sort(order, (a, b) -> Double.compare(dists[a], dists[b]));
		// max may exceed n; the result never holds more than n ids.
		int[] closest = new int[Math.min(n, max)];
		for (int i = 0; i < closest.length; i++) {
			closest[i] = ids[order[i]];
		}
		return closest;
	}

	private Edge readSegment(int segment) {
		long ptr = segmentPtrs[segment];
		int len = (int) (segmentPtrs[segment + 1] - ptr);
		if (segmentData != null) {
			// segmentData starts at file position HEADER_SIZE.
			return new Edge().readFromStream(new BytesInStream(segmentData, (int) (ptr - HEADER_SIZE), len));
		}
		byte[] bytes = new byte[len];
		read(ptr, bytes);
		return new Edge().readFromStream(new BytesInStream(bytes, 0, len));
	}

	private void read(long ptr, byte[] bytes) {
		try {
			// Seek and read must not interleave between threads sharing raf.
			synchronized (raf) {
				raf.seek(ptr);
				raf.readFully(bytes);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static int extensionKey(byte id, byte clazz) {
		// Id in the high byte, clazz in the low, both unsigned; must match GraphHeader's key.
		return (id & 0xff) << 8 | (clazz & 0xff);
	}

	private static float readFloat(InStream in) {
		return Float.intBitsToFloat(in.readInt());
	}

	private static float[] readFloats(InStream in, int n, boolean load) {
		if (!load) {
			// 4L keeps the byte count from overflowing int.
			in.skip(4L * n);
			return null;
		}
		float[] floats = new float[n];
		for (int i = 0; i < n; i++) {
			floats[i] = readFloat(in);
		}
		return floats;
	}

	private static int[] readInts(InStream in, int n, boolean load) {
		if (!load) {
			in.skip(4L * n);
			return null;
		}
		int[] ints = new int[n];
		for (int i = 0; i < n; i++) {
			ints[i] = in.readInt();
		}
		return ints;
	}

	private static byte[] readBytes(InStream in, int n, boolean load) {
		if (!load) {
			in.skip(n);
			return null;
		}
		byte[] bytes = new byte[n];
		in.readBytes(bytes);
		return bytes;
	}

	/**
	 * Reads a segment record from a byte array.
	 */
	private static class BytesInStream implements InStream {

		private final byte[] bytes;
		private final int end;
		private int pos;

		BytesInStream(byte[] bytes, int offset, int len) {
			this.bytes = bytes;
			this.pos = offset;
			this.end = offset + len;
		}

		@Override
		public byte readByte() {
			return bytes[pos++];
		}

		@Override
		public int readBytes(byte[] buffer) {
			// Stops at end and returns the number of bytes copied.
			int n = Math.min(buffer.length, end - pos);
			System.arraycopy(bytes, pos, buffer, 0, n);
			pos += n;
			return n;
		}

		@Override
		public long getReadIndex() {
			// The position in the array, not in the graph file.
			return pos;
		}

		@Override
		public boolean isEof() {
			return pos >= end;
		}

		@Override
		public void skip(long n) {
			pos += (int) n;
		}

		@Override
		public void close() {
		}
	}

}
