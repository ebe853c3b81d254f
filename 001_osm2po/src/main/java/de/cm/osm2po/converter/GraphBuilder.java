package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.graph.GraphBuildInterceptor;
import de.cm.osm2po.converter.joiner.Joiner;
import de.cm.osm2po.converter.joiner.JoinedWaysIterator;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongLongHashMap;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the routable graph file {@code <workDir>/<prefix>_2po.gph} from the joined ways and
 * appends extensions (identified by an id and a clazz byte) to an existing graph file.
 * <p>
 * Ways are cut at their ends and at junctions (nodes used twice or more) into segments. Segment
 * n gets the forward edge id 2n+1 and the reverse edge id 2n+2, both with the highest bit set
 * for a one-way. The file, numbers high byte first, floats as their int bits:
 * </p>
 * <pre>
 * header (76 bytes): int magic, int version, int graphId, int flags (1 = wrong-way edges kept),
 *   float minLat, minLon, maxLat, maxLon, int nVertices, int nEdges, int nSegments,
 *   long ptrVertices, long ptrEdges, long ptrSegmentIndex, long ptrExtensions
 * segments: one {@link Edge} record per segment (name, geometry from source to target, ...)
 * vertices, indexed by vertex id (0 is unused): float lat[], float lon[], int edgeEntry[],
 *   byte clazz[]
 * edges, indexed by edge index, grouped by source vertex, index 0 and the last one virtual:
 *   int id[], int sourceId[], int targetId[], float km[], float h[], int flags[],
 *   byte noTurnBits[]
 * segment index: long pointer to each segment record, one more pointing behind the last
 * extensions until the end of the file: byte varType, byte id, byte clazz, long size, data
 * </pre>
 */
public class GraphBuilder implements Processor {

	private static final int MAGIC = 0x2F677068;
	private static final int VERSION = 1;
	/**
	 * 4 ints (16) + 4 floats (16) + 3 ints (12) + 4 longs (32) = 76 bytes.
	 */
	private static final int HEADER_SIZE = 76;

	private Config config;
	private Log log;
	private GraphBuildInterceptor interceptor;
	private boolean excludeWrongWays;

	// per vertex id
	private int nVertices;
	private float[] lats;
	private float[] lons;
	private byte[] vertexClazzes;
	private float minLat, minLon, maxLat, maxLon;

	// per segment
	private int nSegments;
	private int[] segSourceIds;
	private int[] segTargetIds;
	private int[] segFlags;
	private float[] segKms;
	private float[] segHs;
	private boolean[] segOneWays;
	private long[] segPtrs;

	/**
	 * @param config the configuration naming the work directory and the prefix
	 * @return the graph file of this configuration, whether it exists or not
	 */
	public static File GRAPH_FILE(Config config) {
		return new File(config.getWorkDir(), config.getPrefix() + "_2po.gph");
	}

	/**
	 * Appends an extension object to the graph file.
	 * @param graphFile the graph file to extend
	 * @param id the extension's id
	 * @param clazz the extension's clazz
	 * @param extension the extension, written as its Var type
	 */
	public static void addExtension(File graphFile, byte id, byte clazz, Var<?> extension) {
		// The extension starts at the old end of the file. Its size field sits 3 bytes in, after
		// varType, id and clazz.
		long start = graphFile.length();
		AppendingOutStream os = new AppendingOutStream(graphFile);
		os.writeByte(VarTypeDesk.typeIdOf(extension));
		os.writeByte(id);
		os.writeByte(clazz);
		os.writeLong(0); // size, set below
		extension.writeToStream(os);
		// Size counts only the data; the 11 header bytes (3 single bytes and the 8-byte size) are
		// subtracted.
		long size = os.getWriteIndex() - start - 11;
		os.close();
		try {
			RandomAccessFile raf = new RandomAccessFile(graphFile, "rw");
			raf.seek(start + 3);
			raf.writeLong(size);
			raf.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Appends an extension that is already serialized to the graph file.
	 * @param graphFile the graph file to extend
	 * @param varType the registered Var type id of the extension class
	 * @param id the extension's id
	 * @param clazz the extension's clazz
	 * @param size the number of bytes to copy from the stream
	 * @param inStream the stream positioned at the extension's bytes
	 */
	public static void addExtension(File graphFile, byte varType, byte id, byte clazz, long size, InStream inStream) {
		AppendingOutStream os = new AppendingOutStream(graphFile);
		os.writeByte(varType);
		os.writeByte(id);
		os.writeByte(clazz);
		os.writeLong(size);
		byte[] buf = new byte[65536];
		// Copies in chunks of at most 64 KiB. The last buffer is cut to nLeft so that no byte
		// after the extension is taken from the stream.
		for (long nLeft = size; nLeft > 0;) {
			if (nLeft < buf.length) {
				buf = new byte[(int) nLeft];
			}
			int n = inStream.readBytes(buf);
			if (n <= 0) {
				os.close();
				throw new RuntimeException("Extension ends " + nLeft + " bytes early");
			}
			os.writeBytes(buf, n);
			nLeft -= n;
		}
		os.close();
	}

	@Override
	public void init(Config config) {
		this.config = config;
		this.log = config.getLog();
		this.excludeWrongWays = config.isExcludeWrongWays();
		try {
			this.interceptor = config.getGraphBuildInterceptorClass().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The first pass counts node uses, and the second cuts the ways and writes the segments. Edges
	 * are then sorted by source vertex before vertices, edges and the index are written.
	 */
	@Override
	public void run() {
		File graphFile = GRAPH_FILE(config);
		log.info("Building " + graphFile.getPath() + " using " + interceptor.getClass().getSimpleName());

		// This needs a whole pass, since a node is a junction only if a way read later uses it
		// too.
		LongLongHashMap nodes = countNodes();
		List<Restriction> restrictions = readRestrictions();

		// ways of restrictions: -1 until their segments are known, then first << 32 | end
		LongLongHashMap restrictedWays = new LongLongHashMap(2 * restrictions.size() + 1);
		// -1 marks a way that a restriction needs; addSegment replaces it with the way's segment
		// range.
		for (Restriction r : restrictions) {
			restrictedWays.put(r.getFromWayId(), -1);
			restrictedWays.put(r.getToWayId(), -1);
		}

		lats = new float[1024];
		lons = new float[1024];
		vertexClazzes = new byte[1024];
		segSourceIds = new int[1024];
		segTargetIds = new int[1024];
		segFlags = new int[1024];
		segKms = new float[1024];
		segHs = new float[1024];
		segOneWays = new boolean[1024];
		segPtrs = new long[1024];
		// The bounds start inverted so that the first coordinate sets all four.
		minLat = minLon = Float.MAX_VALUE;
		maxLat = maxLon = -Float.MAX_VALUE;

		OutStreamDisk os = new OutStreamDisk(graphFile);
		// Header placeholder; the real header overwrites it once counts and pointers are known.
		for (int i = 0; i < HEADER_SIZE; i++) {
			os.writeByte((byte) 0);
		}

		cutWays(nodes, restrictedWays, os);
		// Vertices follow the last segment record, so this is also the end pointer written after
		// the segment index.
		long ptrVertices = os.getWriteIndex();

		// edges grouped by source vertex, ascending ids within a vertex
		int nV = nVertices + 1;
		// Vertex ids start at 1, so the arrays have nVertices + 1 slots and slot 0 is unused.
		int[] nOut = new int[nV];
		// nEdges starts at 2 for the virtual edges at index 0 and at the last index.
		int nEdges = 2;
		for (int s = 0; s < nSegments; s++) {
			nOut[segSourceIds[s]]++;
			nEdges++;
			if (!(excludeWrongWays && segOneWays[s])) {
				nOut[segTargetIds[s]]++;
				nEdges++;
			}
		}
		int[] edgeEntries = new int[nV];
		int[] next = new int[nV];
		// These are prefix sums. edgeEntries[v] is v's first edge index, or 0 if v has none, and
		// next[v] is the fill cursor. For example, nOut 2, 0, 1 for vertices 1 to 3 gives entries
		// 1, 0, 3, with the virtual edge at 4.
		for (int v = 1, idx = 1; v < nV; v++) {
			edgeEntries[v] = nOut[v] > 0 ? idx : 0;
			next[v] = idx;
			idx += nOut[v];
		}
		int[] edgeIds = new int[nEdges];
		int[] edgeSourceIds = new int[nEdges];
		int[] edgeTargetIds = new int[nEdges];
		float[] edgeKms = new float[nEdges];
		float[] edgeHs = new float[nEdges];
		int[] edgeFlags = new int[nEdges];
		byte[] edgeNoTurnBits = new byte[nEdges];
		// Indexed by id - 1, so forward id 2s+1 sits at 2s and reverse id 2s+2 at 2s+1. Index 0 is
		// virtual, so 0 can stand for "no edge".
		int[] edgeIdxOfId = new int[2 * nSegments]; // edge index per edge id - 1, 0 if missing

		for (int s = 0; s < nSegments; s++) {
			int oneWayBit = segOneWays[s] ? Integer.MIN_VALUE : 0;
			for (int dir = 1; dir <= 2; dir++) {
				boolean reverse = 2 == dir;
				if (reverse && excludeWrongWays && segOneWays[s]) {
					break;
				}
				int sourceId = reverse ? segTargetIds[s] : segSourceIds[s];
				// Segments are visited in order, so each vertex's edges end up with ascending ids.
				int idx = next[sourceId]++;
				edgeIds[idx] = (2 * s + dir) | oneWayBit;
				edgeSourceIds[idx] = sourceId;
				edgeTargetIds[idx] = reverse ? segSourceIds[s] : segTargetIds[s];
				edgeKms[idx] = segKms[s];
				edgeHs[idx] = segHs[s];
				edgeFlags[idx] = segFlags[s];
				edgeIdxOfId[2 * s + dir - 1] = idx;
			}
		}

		int nRestrictions = applyRestrictions(restrictions, nodes, restrictedWays, edgeIdxOfId, edgeEntries, edgeIds,
				edgeSourceIds, edgeTargetIds, edgeNoTurnBits);

		writeFloats(os, lats, nV);
		writeFloats(os, lons, nV);
		writeInts(os, edgeEntries, nV);
		writeBytes(os, vertexClazzes, nV);

		long ptrEdges = os.getWriteIndex();
		writeInts(os, edgeIds, nEdges);
		writeInts(os, edgeSourceIds, nEdges);
		writeInts(os, edgeTargetIds, nEdges);
		writeFloats(os, edgeKms, nEdges);
		writeFloats(os, edgeHs, nEdges);
		writeInts(os, edgeFlags, nEdges);
		writeBytes(os, edgeNoTurnBits, nEdges);

		long ptrSegmentIndex = os.getWriteIndex();
		for (int s = 0; s < nSegments; s++) {
			os.writeLong(segPtrs[s]);
		}
		os.writeLong(ptrVertices);
		long ptrExtensions = os.getWriteIndex();
		os.close();

		// Without segments the bounds would still be ±Float.MAX_VALUE, so 0 is written instead.
		if (0 == nSegments) {
			minLat = minLon = maxLat = maxLon = 0;
		}

		try {
			RandomAccessFile raf = new RandomAccessFile(graphFile, "rw");
			raf.writeInt(MAGIC);
			raf.writeInt(VERSION);
			// Seconds since the epoch, cut to int; two builds in the same second share an id.
			raf.writeInt((int) (System.currentTimeMillis() / 1000L)); // graph id
			raf.writeInt(excludeWrongWays ? 0 : 1);
			raf.writeFloat(minLat);
			raf.writeFloat(minLon);
			raf.writeFloat(maxLat);
			raf.writeFloat(maxLon);
			raf.writeInt(nV);
			raf.writeInt(nEdges);
			raf.writeInt(nSegments);
			raf.writeLong(ptrVertices);
			raf.writeLong(ptrEdges);
			raf.writeLong(ptrSegmentIndex);
			raf.writeLong(ptrExtensions);
			raf.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// nEdges - 2 leaves out the two virtual edges.
		log.info(Utils.DF(nVertices) + " vertices, " + Utils.DF(nEdges - 2) + " edges, "
				+ Utils.DF(nRestrictions) + " of " + Utils.DF(restrictions.size()) + " restrictions written to "
				+ graphFile.getName());
	}

	private static void writeInts(OutStream os, int[] ints, int n) {
		for (int i = 0; i < n; i++) {
			os.writeInt(ints[i]);
		}
	}

	private static void writeFloats(OutStream os, float[] floats, int n) {
		for (int i = 0; i < n; i++) {
			os.writeInt(Float.floatToIntBits(floats[i]));
		}
	}

	private static void writeBytes(OutStream os, byte[] bytes, int n) {
		for (int i = 0; i < n; i++) {
			os.writeByte(bytes[i]);
		}
	}

	@Override
	public void close() {
		interceptor = null;
		lats = lons = null;
		vertexClazzes = null;
		segSourceIds = segTargetIds = segFlags = null;
		segKms = segHs = null;
		segOneWays = null;
		segPtrs = null;
	}

	/**
	 * First pass: how often each node id is used by the joined ways.
	 */
	private LongLongHashMap countNodes() {
		LongLongHashMap nodes = new LongLongHashMap(1 << 16);
		long nWays = 0;
		for (Way way : new JoinedWaysIterator(config)) {
			for (Node node : way.getNodes()) {
				long n = nodes.get(node.getId());
				// Long.MIN_VALUE marks an id not yet in the map, so this is its first use.
				nodes.put(node.getId(), Long.MIN_VALUE == n ? 1 : n + 1);
			}
			if (++nWays % 100000 == 0) {
				log.progress(Utils.DF(nWays) + " ways counted");
			}
		}
		log.info(Utils.DF(nodes.getSize()) + " nodes of " + Utils.DF(nWays) + " ways counted");
		return nodes;
	}

	private List<Restriction> readRestrictions() {
		List<Restriction> restrictions = new ArrayList<Restriction>();
		File file = new File(config.getWorkDir(), Joiner.RESTRICTIONS_FILENAME);
		if (file.isFile()) {
			InStream in = new InStreamDisk(file);
			if (!in.isEof()) {
				in.readByte(); // var type
			}
			while (!in.isEof()) {
				restrictions.add(new Restriction().readFromStream(in));
			}
			in.close();
		}
		return restrictions;
	}

	/**
	 * Second pass: cuts the ways into segments, gives their ends vertex ids and writes the
	 * segment records. Node counts in the map are replaced by the negated vertex ids.
	 */
	private void cutWays(LongLongHashMap nodes, LongLongHashMap restrictedWays, OutStream os) {
		Edge edge = new Edge();
		long nWays = 0;
		for (Way way : new JoinedWaysIterator(config)) {
			Node[] nds = way.getNodes();
			// A way of fewer than two nodes yields no segment.
			if (nds.length < 2) {
				continue;
			}
			// Bits 0-7 hold the clazz, bits 16-23 the way flags, and 0x10000000 marks a
			// roundabout.
			int flags = (way.getClazz() & 0xff) | ((way.getFlags() & 0xff) << 16)
					| (way.isRoundabout() ? 0x10000000 : 0);
			VarString name = null == way.getName() ? VarString.EMPTY : way.getName();

			int sourceId = vertexIdOf(nds[0], nodes);
			LatLons geometry = new LatLons().append(nds[0].getLat(), nds[0].getLon());
			for (int i = 1; i < nds.length; i++) {
				geometry.append(nds[i].getLat(), nds[i].getLon());
				long n = nodes.get(nds[i].getId());
				// A segment is cut at the last node, at a node that already has a vertex
				// (negative), or at a node used more than once.
				if (i == nds.length - 1 || n < 0 || n > 1) {
					int targetId = vertexIdOf(nds[i], nodes);
					// The sign of this id carries the one-way flag into addSegment, which reads it
					// after the interceptor has run.
					edge.setId(2 * nSegments + 1 | (way.isOneWay() ? Integer.MIN_VALUE : 0));
					edge.setSourceId(sourceId);
					edge.setTargetId(targetId);
					edge.setWayId(way.getId());
					edge.setFlags(flags);
					edge.setKmh(way.getKmh());
					edge.setKm((float) geometry.calcLengthKm());
					edge.setName(name);
					edge.setGeometry(geometry);
					if (interceptor.intercept(edge)) {
						addSegment(edge, restrictedWays, os);
					}
					// The next segment starts at this vertex even if the interceptor dropped this
					// one.
					sourceId = targetId;
					geometry = new LatLons().append(nds[i].getLat(), nds[i].getLon());
				}
			}
			if (++nWays % 100000 == 0) {
				log.progress(Utils.DF(nWays) + " ways cut into " + Utils.DF(nSegments) + " segments");
			}
		}
	}

	private int vertexIdOf(Node node, LongLongHashMap nodes) {
		long n = nodes.get(node.getId());
		// Negative values other than Long.MIN_VALUE are negated vertex ids.
		if (n < 0 && n != Long.MIN_VALUE) {
			return (int) -n;
		}
		int vertexId = ++nVertices;
		if (vertexId == lats.length) {
			int len = lats.length * 2;
			lats = Arrays.copyOf(lats, len);
			lons = Arrays.copyOf(lons, len);
			vertexClazzes = Arrays.copyOf(vertexClazzes, len);
		}
		float lat = (float) node.getLat();
		float lon = (float) node.getLon();
		lats[vertexId] = lat;
		lons[vertexId] = lon;
		vertexClazzes[vertexId] = node.getClazz();
		// Replacing the count with -vertexId makes later ways cut here and give this node the same
		// vertex.
		nodes.put(node.getId(), -vertexId);
		return vertexId;
	}

	private void addSegment(Edge edge, LongLongHashMap restrictedWays, OutStream os) {
		int s = nSegments++;
		if (s == segPtrs.length) {
			int len = segPtrs.length * 2;
			segSourceIds = Arrays.copyOf(segSourceIds, len);
			segTargetIds = Arrays.copyOf(segTargetIds, len);
			segFlags = Arrays.copyOf(segFlags, len);
			segKms = Arrays.copyOf(segKms, len);
			segHs = Arrays.copyOf(segHs, len);
			segOneWays = Arrays.copyOf(segOneWays, len);
			segPtrs = Arrays.copyOf(segPtrs, len);
		}
		// A negative id, set in cutWays or by the interceptor, means a one-way. The id is then
		// renumbered to this segment's slot.
		boolean oneWay = edge.getId() < 0;
		edge.setId(2 * s + 1 | (oneWay ? Integer.MIN_VALUE : 0));
		segSourceIds[s] = edge.getSourceId();
		segTargetIds[s] = edge.getTargetId();
		segFlags[s] = edge.getFlags();
		segKms[s] = edge.getKm();
		// Hours come from km and km/h: 1.5 km at 30 km/h gives 0.05 h.
		segHs[s] = edge.getKm() / edge.getKmh();
		segOneWays[s] = oneWay;
		segPtrs[s] = os.getWriteIndex();
		edge.writeToStream(os);
		// The bounds cover every geometry point, not only the vertices.
		for (long coord : edge.getGeometry().getCoords()) {
			float lat = (float) LatLon.latOf(coord);
			float lon = (float) LatLon.lonOf(coord);
			minLat = Math.min(minLat, lat);
			minLon = Math.min(minLon, lon);
			maxLat = Math.max(maxLat, lat);
			maxLon = Math.max(maxLon, lon);
		}

		// A way's segments are added in a row, so its range is first << 32 | exclusive end.
		// Segments 7 to 9 give 7 << 32 | 10.
		long range = restrictedWays.get(edge.getWayId());
		if (range != Long.MIN_VALUE) {
			long first = range < 0 ? s : range >>> 32;
			restrictedWays.put(edge.getWayId(), first << 32 | (s + 1));
		}
	}

	/**
	 * Sets the no-turn bits: bit k of an edge entering the via vertex along the from-way forbids
	 * the k-th outgoing edge of the via vertex. "no_" kinds forbid the edges along the to-way (for
	 * a u-turn restriction the way back), "only_" kinds (clazz bit 0x08) all others.
	 * @return the number of restrictions applied
	 */
	private int applyRestrictions(List<Restriction> restrictions, LongLongHashMap nodes,
			LongLongHashMap restrictedWays, int[] edgeIdxOfId, int[] edgeEntries, int[] edgeIds, int[] edgeSourceIds,
			int[] edgeTargetIds, byte[] edgeNoTurnBits) {
		int nApplied = 0;
		for (Restriction r : restrictions) {
			long via = nodes.get(r.getViaNodeId());
			long from = restrictedWays.get(r.getFromWayId());
			long to = restrictedWays.get(r.getToWayId());
			// Skipped when via is no vertex, or when a way has no segment (-1) or is not in the
			// map.
			if (via >= 0 || Long.MIN_VALUE == via || from < 0 || to < 0) {
				continue; // not in this graph
			}
			int viaId = (int) -via;
			boolean uTurn = r.getFromWayId() == r.getToWayId();
			boolean only = (r.getClazz() & 0x08) != 0;
			boolean applied = false;
			// The int cast keeps the low 32 bits, which are the exclusive end of the from-way's
			// segments.
			for (int s = (int) (from >>> 32); s < (int) from; s++) {
				for (int dir = 1; dir <= 2; dir++) {
					// Both directions are tried; only an edge ending at via counts as entering it.
					int inIdx = edgeIdxOfId[2 * s + dir - 1];
					if (0 == inIdx || edgeTargetIds[inIdx] != viaId) {
						continue;
					}
					int bit = 1;
					// Walks via's outgoing edges until the source changes; the last virtual edge
					// has source 0. A byte holds 8 bits, so edges after the 8th get none.
					for (int idx = edgeEntries[viaId]; idx > 0 && edgeSourceIds[idx] == viaId && bit < 0x100; idx++) {
						// Strips the one-way bit, then (id - 1) / 2 maps both 2s+1 and 2s+2 to
						// segment s.
						int seg = ((edgeIds[idx] & Integer.MAX_VALUE) - 1) / 2;
						boolean isTo = uTurn ? seg == s : seg >= (int) (to >>> 32) && seg < (int) to;
						if (isTo != only) {
							edgeNoTurnBits[inIdx] |= bit;
						}
						bit <<= 1;
					}
					// Counts as applied once an entering edge is found, even if no bit was set.
					applied = true;
				}
			}
			if (applied) {
				nApplied++;
			}
		}
		return nApplied;
	}

	/**
	 * Appends to a file; the write index is the position in the file.
	 */
	private static class AppendingOutStream implements OutStream {

		private OutputStream os;
		private long writeIndex;

		AppendingOutStream(File file) {
			try {
				// Starts at the file length so that write indices are file offsets, which
				// addExtension uses for the size.
				writeIndex = file.length();
				os = new BufferedOutputStream(new FileOutputStream(file, true), 65536);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void writeByte(byte b) {
			try {
				os.write(b);
				writeIndex++;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		void writeBytes(byte[] buf, int n) {
			try {
				os.write(buf, 0, n);
				writeIndex += n;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public long getWriteIndex() {
			return writeIndex;
		}

		@Override
		public void close() {
			try {
				os.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

}
