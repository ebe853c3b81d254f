package de.cm.osm2po.sd.routing;

import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.sd.primitives.QBufDataFileReader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The compact routing graph read from the file that SdGraphBuilder writes: edges, their zone
 * index, geometries and street names. Edge indexes are those of the core graph the file was built
 * from; the first and the last edge are virtual.
 */
public class SdGraph {

	public static final int MAGIC = 0x1a2b3c4e;
	/**
	 * A file of any other version is refused at open.
	 */
	public static final int VERSION = 5;
	public static final int EDGE_SIZE = 24;
	/** zone size of the core graph's edge raster that SdGraphBuilder copies */
	private static final int ZONE_SIZE = 1;

	private int nEdges;
	private int nZoneEdges;
	private int blockSize;
	private int edgesPerBlock;
	/** position of the coordinates data relative to the coordinates index */
	private int coordsOffset;
	/** position of the names data relative to the names index */
	private int namesOffset;

	private QBufDataFileReader edgeReader;
	private QBufDataFileReader zoneReader;
	private QBufDataFileReader coordReader;
	private QBufDataFileReader nameReader;

	private SdEdge[] edgesBuffer = new SdEdge[256];

	/**
	 * Opens a compact graph file ({@code <prefix>_2po.gpt}).
	 */
	public SdGraph(File file) {
		long fptrEdges, fptrZoneEdgeIndex, fptrCoordsIndex, fptrCoords, fptrNamesIndex, fptrNames;
		byte blockSizeBits;
		// Header fields are read in file order; each read consumes its bytes, so unused fields
		// must still be read.
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			if (dis.readInt() != MAGIC) {
				throw new RuntimeException(file.getPath() + " is no SdGraph file");
			}
			int version = dis.readInt();
			if (version != VERSION) {
				throw new RuntimeException("SdGraph file version " + version + ", " + VERSION + " required");
			}
			dis.readByte(); // header size bits
			blockSizeBits = dis.readByte();
			dis.readInt(); // graph id
			dis.readLong(); // min coord
			dis.readLong(); // max coord
			nEdges = dis.readInt();
			nZoneEdges = dis.readInt();
			fptrEdges = dis.readLong();
			fptrZoneEdgeIndex = dis.readLong();
			fptrCoordsIndex = dis.readLong();
			fptrCoords = dis.readLong();
			fptrNamesIndex = dis.readLong();
			fptrNames = dis.readLong();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// e.g. 12 bits give 4096-byte blocks holding 170 edges, with the last 16 bytes unused.
		blockSize = 1 << blockSizeBits;
		edgesPerBlock = blockSize / EDGE_SIZE;
		// The int cast requires each data section to start within Integer.MAX_VALUE bytes of its
		// index.
		coordsOffset = (int) (fptrCoords - fptrCoordsIndex);
		namesOffset = (int) (fptrNames - fptrNamesIndex);

		// edge records never cross a block, so the edge reader's buffers are the file's blocks
		edgeReader = new QBufDataFileReader(file, fptrEdges, blockSizeBits, 1024);
		zoneReader = new QBufDataFileReader(file, fptrZoneEdgeIndex, blockSizeBits, 256);
		coordReader = new QBufDataFileReader(file, fptrCoordsIndex, blockSizeBits, 256);
		nameReader = new QBufDataFileReader(file, fptrNamesIndex, blockSizeBits, 256);

		// Preallocated so findSiblingEdges fills them without allocating; room for up to 256 edges
		// leaving one node.
		for (int i = 0; i < edgesBuffer.length; i++) {
			edgesBuffer[i] = new SdEdge();
		}
	}

	public void close() {
		edgeReader.close();
		zoneReader.close();
		coordReader.close();
		nameReader.close();
	}

	/**
	 * Indexes of the edges near the given position: the forward edges passing through its zone or
	 * the eight zones around it.
	 */
	public int[] findCloseEdgeIdxs(float lat, float lon) {
		// Grows by doubling when full.
		int[] edgeIdxs = new int[64];
		int n = 0;
		int zoneId = ZoneUtils.createZoneId(lat, lon, ZONE_SIZE);
		for (int zone : ZoneUtils.expandZone(zoneId, 1, ZONE_SIZE)) {
			// the virtual entries at both ends hold Integer.MIN_VALUE and MAX_VALUE as zone
			for (int i = findFirstZoneEntry(zone); zoneReader.readInt(8 * i) == zone; i++) {
				if (n == edgeIdxs.length) {
					edgeIdxs = Arrays.copyOf(edgeIdxs, 2 * n);
				}
				// Each zone entry is 8 bytes: the zone id, then the edge index.
				edgeIdxs[n++] = zoneReader.readInt(8 * i + 4);
			}
		}
		// An edge crossing several of the nine zones appears once per zone; sorting lets the
		// duplicates be dropped in place.
		Arrays.sort(edgeIdxs, 0, n);
		int nDistinct = 0;
		for (int i = 0; i < n; i++) {
			if (0 == i || edgeIdxs[i] != edgeIdxs[nDistinct - 1]) {
				edgeIdxs[nDistinct++] = edgeIdxs[i];
			}
		}
		return Arrays.copyOf(edgeIdxs, nDistinct);
	}

	/**
	 * Index of the first zone index entry whose zone is not less than the given one.
	 */
	private int findFirstZoneEntry(int zone) {
		int lo = 0;
		int hi = nZoneEdges - 1;
		// Lower-bound search over entries sorted by zone.
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (zoneReader.readInt(8 * mid) < zone) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	/**
	 * Position of an edge record relative to the first edge block.
	 */
	private int edgePos(int edgeIdx) {
		// Records never span blocks, e.g. with 170 per block, edge 171 lies at blockSize + 24.
		return (edgeIdx / edgesPerBlock) * blockSize + (edgeIdx % edgesPerBlock) * EDGE_SIZE;
	}

	/**
	 * Fills the given edge with the record at edgeIdx and returns it.
	 */
	public SdEdge readEdge(int edgeIdx, SdEdge sdEdge) {
		edgeReader.readStreamable(edgePos(edgeIdx), sdEdge);
		return sdEdge;
	}

	/**
	 * The flags of an edge, read without filling an SdEdge.
	 */
	public int peekFlags(int edgeIdx) {
		// Offset 23 of the 24-byte record holds the flags; offset 20 holds the meta byte.
		return edgeReader.readByte(edgePos(edgeIdx) + 23) & 0xff;
	}

	private int peekMetaByte(int edgeIdx) {
		return edgeReader.readByte(edgePos(edgeIdx) + 20) & 0xff;
	}

	/**
	 * Coordinates of the edge in its own direction, one SdGeoUtils coord per point.
	 */
	public long[] lookupGeometry(int edgeIdx) {
		// Index entries are 4 bytes per edge.
		int ptr = coordReader.readInt(4 * edgeIdx);
		// the highest bit marks a reverse edge sharing the geometry of its forward edge
		boolean reverse = ptr < 0;
		int pos = coordsOffset + (ptr & Integer.MAX_VALUE);
		// The point count is stored as a short, followed by 8 bytes per point.
		int n = coordReader.readShort(pos);
		long[] coords = new long[n];
		for (int i = 0; i < n; i++) {
			// A reverse edge fills the array from the end, so its points run in its own direction.
			coords[reverse ? n - 1 - i : i] = coordReader.readLong(pos + 2 + 8 * i);
		}
		return coords;
	}

	/**
	 * The street name of the edge, empty if it has none.
	 */
	public String lookupStreetname(int edgeIdx) {
		// The name is stored as a short byte length followed by UTF-8 bytes.
		int pos = namesOffset + nameReader.readInt(4 * edgeIdx);
		byte[] bytes = new byte[nameReader.readShort(pos)];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = nameReader.readByte(pos + 2 + i);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Shared buffer, large enough for all edges leaving one node.
	 */
	public SdEdge[] getEdgesBuffer() {
		return edgesBuffer;
	}

	/**
	 * Index of the first edge leaving the same source node as edgeIdx.
	 */
	public int findFirstSiblingEdgeIdx(int edgeIdx) {
		// Walks back to the edge carrying the 0x20 first-edge bit, which every node's first edge
		// must have.
		while ((peekMetaByte(edgeIdx) & 0x20) == 0) {
			edgeIdx--;
		}
		return edgeIdx;
	}

	/**
	 * Reads the edges leaving the node whose first edge is firstEdgeIdx into the buffer, which
	 * they occupy in index order; returns their number.
	 */
	public int findSiblingEdges(int firstEdgeIdx, SdEdge[] edgesBuf) {
		int n = 0;
		do {
			readEdge(firstEdgeIdx + n, edgesBuf[n]);
			n++;
		} while ((peekMetaByte(firstEdgeIdx + n) & 0x20) == 0);
		return n;
	}

	/**
	 * Index of the edge running the other way between the same two nodes.
	 */
	public int findReverseEdgeIdx(int edgeIdx) {
		// The record's first int is the index of the target's first edge; adding the offset gives
		// the reverse edge.
		int pos = edgePos(edgeIdx);
		// the low 5 bits of the meta byte are the reverse edge's offset among the target's edges
		return edgeReader.readInt(pos) + (edgeReader.readByte(pos + 20) & 0x1f);
	}

}
