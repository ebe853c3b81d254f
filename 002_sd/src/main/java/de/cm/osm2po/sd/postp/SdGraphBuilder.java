/*
 * Converts a routing Graph loaded from the configured graph file into one binary file. run first
 * reserves a 1024-byte header, then streams these sections in order: edge records, the zone edge
 * index, the coordinate index and data, and the name index and data. It then reopens the file and
 * overwrites the header with section offsets built from each writer's byte count. writeEdges must
 * run before the header is written, because it fills the multi-level fields the header stores.
 * Coordinates and names are staged in temporary files in the work directory, so each index can be
 * written before its data.
 */
package de.cm.osm2po.sd.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.postp.MlgExtensionBuilder;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.primitives.IntArray;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.VarInt;
import de.cm.osm2po.primitives.VarKeyVal;
import de.cm.osm2po.primitives.VarMergeSorter;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.MlgExtension;
import de.cm.osm2po.sd.routing.SdEdge;
import de.cm.osm2po.sd.routing.SdGeoUtils;
import de.cm.osm2po.sd.routing.SdGraph;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * Keeps the loaded graph and the section offsets as instance fields shared by run and the writers.
 */
public class SdGraphBuilder implements PostProcessor {
	
	/**
	 * Stored in the header as exponents; 1 << 10 is 1024, the size the writers use literally for
	 * the header and for each edge block.
	 */
	public static final byte HEADER_SIZE_BITS = 10;
	public static final byte BLOCK_SIZE_BITS = 10;
	
	private Log log;
	private Graph graph;

	// file pointers
	private long fptrEdges;
	/**
	 * These and fptrEdges are absolute byte offsets from the start of the file. run sets them from
	 * the writers' return values, and only writeHeader reads them.
	 */
	private long fptrZoneEdgeIndex;
	private long fptrCoordsIndex;
	private long fptrCoords;
	private long fptrNamesIndex;
	private long fptrNames;
	private long fptrEof;
	
	/**
	 * Copied from the multi-level extension in writeEdges; without that extension they keep their
	 * current values, zero on a new instance.
	 */
	private byte mlgLevels;
	private float mlgMaxCellSize;
	
	public static File SD_GRAPH_FILE(Config config) {
		return new File(config.getWorkDir(), config.getPrefix() + "_2po.gpt");
	}
	
	@Override
	public void run(Config config, int index) throws Exception {

		log = config.getLog();
		File graphFile = config.findGraphFile();
		if (null == graphFile) {
			// no graph file, nothing to do
			return;
		}
		
		graph = new Graph(
				graphFile, 
				log,
				215, 
				false, 
				config.getProps());
		
		try {
			// writeEdges and writeCoords rely on edges having wrong-way twins, so such a graph is
			// rejected before any output file is created.
			if (!graph.containsWrongWays()) {
				throw new IllegalStateException("Original Graph does not contain WrongWays");
			}
		
			File graphOutFile = SD_GRAPH_FILE(config);
			OutputStream bos = new BufferedOutputStream(new FileOutputStream(graphOutFile));
			DataOutput dout = new DataOutputStream(bos);
		
			int nEdges = graph.getEdgeIds().length;

			log.progress("Creating Transformed EdgeIndex");
			int headerSize = 1024;
			try {
				// Zero placeholder so the edge section starts at byte 1024; writeHeader later
				// overwrites exactly these bytes.
				dout.write(new byte[headerSize]); // info posted later
		
				fptrEdges = headerSize;
				fptrZoneEdgeIndex = fptrEdges + writeEdges(dout);
				fptrCoordsIndex = fptrZoneEdgeIndex + writeZoneEdgeIndex(dout);
				// writeCoords emits one 4-byte offset per edge before its data, so the data starts
				// nEdges * 4 bytes later; e.g. 1,000 edges put it 4,000 bytes past
				// fptrCoordsIndex.
				fptrCoords = fptrCoordsIndex + nEdges * 4;
				// The next section starts after the whole index-plus-data count returned by
				// writeCoords; names follow the same index-then-data layout.
				fptrNamesIndex = fptrCoordsIndex + writeCoords(dout, config.getWorkDir());
				fptrNames = fptrNamesIndex + nEdges * 4;
				fptrEof = fptrNamesIndex + writeNames(dout, config.getWorkDir());
		
			} finally {
				// Closing flushes the buffered bytes so the file is complete before it is reopened
				// for the header.
				bos.close();
			}
		
			// write Header
			try (RandomAccessFile raf = new RandomAccessFile(graphOutFile, "rw")) {
				// A fresh RandomAccessFile starts at byte 0, so the placeholder is overwritten in
				// place and the sections after it stay untouched.
				writeHeader(raf);
			}

			int blockSize = 1024;
			log.debug("HeaderSize is " + Utils.DF(headerSize) + ". Blocks aligned to " + Utils.DF(blockSize));
			log.info("SdGraph with Id " + graph.getGraphId() + " successfully created.");
		} finally {
			graph.close();
		}
	}
	
	
	
	private void writeHeader(DataOutput dout) throws Exception {

		int nBytes = 0;
		// The edge count and the zone count below must match what the writers produced; the zone
		// count is the raster bag size plus the two sentinel entries of writeZoneEdgeIndex.
		int nEdges = graph.getEdgeIds().length;

		// including virtual edges
		int nZoneEdges = (int) (graph.getEdgeRasterBag().getSize() + 2L);

		// 4 bytes – magic number
		dout.writeInt(SdGraph.MAGIC);
		nBytes += 4;
		
		// 4 bytes – file format version
		dout.writeInt(SdGraph.VERSION);
		nBytes += 4;
		
		// 1 byte – header size bits
		dout.writeByte(HEADER_SIZE_BITS);
		nBytes += 1;
		
		// 1 byte – block size bits
		dout.writeByte(BLOCK_SIZE_BITS);
		nBytes += 1;
		
		// 4 bytes – graph id
		dout.writeInt(graph.getGraphId());
		nBytes += 4;
		
		// 8 bytes – min coord
		dout.writeLong(SdGeoUtils.toCoord(graph.getMinLat(), graph.getMinLon()));
		nBytes += 8;
		
		// 8 bytes – max coord
		dout.writeLong(SdGeoUtils.toCoord(graph.getMaxLat(), graph.getMaxLon()));
		nBytes += 8;
		
		// 4 bytes – nr of edges
		dout.writeInt(nEdges);
		nBytes += 4;
		
		// 4 bytes – nr of zone edges (edges on zones)
		dout.writeInt(nZoneEdges);
		nBytes += 4;
		
		// 8 bytes – file pointer edges
		dout.writeLong(fptrEdges);
		nBytes += 8;
		
		// 8 bytes – file pointer zone edge index
		dout.writeLong(fptrZoneEdgeIndex);
		nBytes += 8;
		
		// 8 bytes – file pointer coordinates index
		dout.writeLong(fptrCoordsIndex);
		nBytes += 8;
		
		// 8 bytes – file pointer coordinates data
		dout.writeLong(fptrCoords);
		nBytes += 8;
		
		// 8 bytes – file pointer name index
		dout.writeLong(fptrNamesIndex);
		nBytes += 8;
		
		// 8 bytes – file pointer name data
		dout.writeLong(fptrNames);
		nBytes += 8;

		// 8 bytes – file pointer eof
		dout.writeLong(fptrEof);
		nBytes += 8;
		
		// 1 byte mlg levels
		dout.writeByte(mlgLevels);
		nBytes += 1;
		
		// 4 bytes mlg maxCellSize
		dout.writeFloat(mlgMaxCellSize);
		nBytes += 4;

		int headerSize = 1024;
		// The fields above take 99 bytes, and zeros fill the rest up to 1024, so any new field
		// must keep the total under that size.
		while (nBytes < headerSize) {
			dout.writeByte(0);
			nBytes++;
		}
	}
	
	/**
	 * Finds where the opposite-direction twin of an edge sits among the outgoing edges of that
	 * edge's target node. It scans from the target's first entry while the source stays the
	 * target, and returns the position counted from that entry. It returns 0 for an index out of
	 * range and -1 when the target has no entries or the twin is absent; e.g. a twin that is the
	 * target's third outgoing edge gives 2.
	 */
	public int findReverseEdgeOffset(int edgeIdx) {
		
		int[] edgeIds = graph.getEdgeIds();
		int[] edgeSourceIds = graph.getEdgeSourceIds();
		int[] edgeTargetIds = graph.getEdgeTargetIds();
		int[] edgeEntries = graph.getEdgeEntries();

		if (edgeIdx < 0 || edgeIdx >= edgeIds.length) {
			return 0;
		}
		
		int edgeId = edgeIds[edgeIdx];
		int targetId = edgeTargetIds[edgeIdx];
		// Twin ids differ by one: a reverse id pairs with the id below it, a forward id with the
		// id above.
		int edgeIdRev = Graph.isReverse(edgeId) ? edgeId - 1 : edgeId + 1;

		// edgeEntries gives each node's first edge index, negative when it has none; the scan
		// relies on edges being grouped by source node.
		edgeIdx = edgeEntries[targetId];
		int pos = 0;
		
		if (edgeIdx >= 0) {
			int sourceId = edgeSourceIds[edgeIdx];

			while (sourceId == targetId) {
				edgeId = edgeIds[edgeIdx];
				if (edgeId == edgeIdRev) {
					return pos;
				}
				sourceId = edgeSourceIds[++edgeIdx];
				pos++;
			}
		}

		return -1;
	}
	
	/**
	 * Writes one SdEdge record per edge in edge-index order, packed into 1024-byte blocks, and
	 * returns the bytes written including padding.
	 */
	private int writeEdges(DataOutput dout) throws Exception {

		int nBytesWritten = 0;
		int edgesBlockSize = 1024;
		int edgesPerBlock = edgesBlockSize / SdGraph.EDGE_SIZE; 
		
		// Padding that fills each full block to 1024 bytes; e.g. with a 30-byte record, 34 records
		// take 1020 bytes and 4 zero bytes follow. A final partial block gets no padding.
		byte[] remainder = new byte[edgesBlockSize - (edgesPerBlock * SdGraph.EDGE_SIZE)];
		
		int[] edgeIds           = graph.getEdgeIds();
		int[] edgeSourceIds     = graph.getEdgeSourceIds();
		int[] edgeTargetIds     = graph.getEdgeTargetIds();
		float[] edgeCostsH      = graph.getEdgeCostsH();
		float[] edgeCostsKm     = graph.getEdgeCostsKm();
		byte[] edgeNoTurnBits   = graph.getEdgeNoTurnBits();
		
		MlgExtension mlx;
		byte[] edgeLevels;
		
		byte mlgClazz = MlgExtensionBuilder.EXTENSION_CLAZZ;
		byte mlgId = 0;
		String idc = "#"+mlgId+"("+mlgClazz+")"; 
		
		mlx = (MlgExtension) graph.getExtension(mlgId, mlgClazz);
		if (null == mlx) {
			log.warn("Graph does not support Extension "+idc);
			// Without the extension every edge gets level 0.
			edgeLevels = new byte[graph.getEdgeIds().length];
		}
		else {
			mlgLevels = mlx.getNumberOfLevels();
			mlgMaxCellSize = mlx.getMaxCellSize();

			edgeLevels = mlx.getBytes();
			log.info("MultiLevelExtension "+idc+" loaded");
			log.debug(mlx.toString());
		}

		int[] edgeEntries = graph.getEdgeEntries();
		float[] lats = graph.getLats();
		float[] lons = graph.getLons();
		
		byte metaByte;
		SdEdge te = new SdEdge();
		
		final int nEdges = edgeIds.length;
		int lastSourceId = -1;
		int nEdgesInBlock = 0;
		
		for (int edgeIdx = 0; edgeIdx < nEdges; edgeIdx++) {

			int edgeId = edgeIds[edgeIdx];
			
			int metaByteOffs = findReverseEdgeOffset(edgeIdx);
			// The offset is stored in the low five bits of the meta byte, so values above 31
			// cannot be represented.
			if (metaByteOffs > 31) {
				// offset must fit into the lower 5 bits
				throw new RuntimeException("Reverse Edges must not exist");
			}

			metaByte = 0;
			
			// 5 bit offset (max 31) 
			metaByte |= metaByteOffs; 
			
			if (Graph.isOneWay(edgeId)) {
				metaByte |= 0b10000000;
			}
			if (Graph.isReverse(edgeId)) {
				// wrong way 
				metaByte |= 0b01000000; 
			}
			int sourceId = edgeSourceIds[edgeIdx];
			// Edges of one node are consecutive, so a change of source id marks the first edge of
			// a node, flagged by bit 0x20.
			if (sourceId != lastSourceId) {
				// is first entry for a cross/ started node 
				lastSourceId = sourceId;
				metaByte |= 0b00100000;
			}
			
			int targetId = edgeTargetIds[edgeIdx];
			// Stores the target node's first edge index rather than its node id, so the record
			// leads directly to that node's outgoing edges.
			te.targetEdgeIdx = edgeEntries[targetId];
			te.targetLat = lats[targetId];
			te.targetLon = lons[targetId];
			te.h = edgeCostsH[edgeIdx];
			te.km = edgeCostsKm[edgeIdx];
			te.metaByte = metaByte;
			te.noTurnBits = edgeNoTurnBits[edgeIdx];
			te.level = edgeLevels[edgeIdx];
			te.flags = translateFlags(edgeIdx);
			te.write(dout);

			if (edgeIdx % 500_000 == 0) {
				log.progress(Utils.DF(edgeIdx) + " of " + Utils.DF(nEdges) + " Edges written.");
			}

			nBytesWritten += SdGraph.EDGE_SIZE;
			nEdgesInBlock++;
			if (nEdgesInBlock == edgesPerBlock) {
				// start new block
				nEdgesInBlock = 0;
				// pad zeros
				dout.write(remainder);
				nBytesWritten += remainder.length;
			}
		}
		log.info(Utils.DF(nEdges) + " Edges written.");
		return nBytesWritten;
	}

	protected Graph getGraph() {
		return graph;
	}
	
	/**
	 * Packs the edge flags into one byte. Bits 16 to 18 become bits 0 to 2; a low 7-bit type of 11
	 * or 12 sets 0x08; type 12, 14, 16 or 22 sets 0x10; and bit 28 sets 0x20. Example: 0x0005000C
	 * gives cbf 5 and type 12, so the result is 1 | 4 | 0x08 | 0x10 = 0x1D.
	 */
	protected byte translateFlags(int edgeIdx) {
		
		int edgeFlags = graph.getEdgeFlags()[edgeIdx];
		
		int cbf = 0x07 & (edgeFlags >>> 16);
		byte type = (byte) (edgeFlags & 0x7f);
		
		int sdEdgeFlags = 0;
		
		if ((cbf & 1) != 0) {
			sdEdgeFlags |= 1;
		}
		
		if ((cbf & 2) != 0) {
			sdEdgeFlags |= 2;
		}
		
		if ((cbf & 4) != 0) {
			sdEdgeFlags |= 4;
		}

		if (type == 11 || type == 12) {
			sdEdgeFlags |= 0x08;
		}
		
		if (type == 12 || type == 14 || type == 16 || type == 22) {
			sdEdgeFlags |= 0x10;
		}
		
		if (((edgeFlags >> 24) & 0x10) != 0) {
			sdEdgeFlags |= 0b00100000;
		}
		
		return (byte) sdEdgeFlags;
	}
	
	/**
	 * Writes the raster bag's key/value pairs as 8-byte int pairs in bag order, between an entry
	 * keyed Integer.MIN_VALUE and one keyed Integer.MAX_VALUE, both with value 0. n pairs
	 * therefore take (n + 2) * 8 bytes, matching nZoneEdges in the header.
	 */
	private int writeZoneEdgeIndex(DataOutput dout) throws Exception {
		
		int nBytesWritten = 0;
		
		IntIntBag rasterBag = graph.getEdgeRasterBag(); // edges raster bag
		
		int n = (int) rasterBag.getSize();
		
		IntArray keys = rasterBag.getKeys();
		IntArray vals = rasterBag.getValues();
		
		// write first virtual edge
		dout.writeInt(Integer.MIN_VALUE);
		dout.writeInt(0);
		nBytesWritten += 8;
		
		for (int i = 0; i < n; i++) {
			
			int key = keys.get(i);
			int val = vals.get(i);
			
			dout.writeInt(key);
			dout.writeInt(val);
			nBytesWritten += 8;
			
			if (i % 1_000_000 == 0) {
				log.progress(Utils.DF(i) + " of " + Utils.DF(n) + " EdgeZones written");
			}
		}
		// write last virtual edge
		dout.writeInt(Integer.MAX_VALUE);
		dout.writeInt(0);
		nBytesWritten += 8;
		
		log.progress(Utils.DF(n+2) + " EdgeZones written");
		return nBytesWritten;
	}
	
	/**
	 * Writes one int offset per edge, then geometry records, each a short point count followed by
	 * one long coordinate per point. Only forward edges get records; a reverse edge reuses its
	 * twin's record, with its offset tagged by the top bit. Entries for the first and last edge
	 * index stay 0. Returns nEdges * 4 plus the record bytes.
	 */
	private int writeCoords(DataOutput dout, File workDir) throws Exception {
		
		log.info("Processing coordinates");
		int nBytesWritten = 0;
		
		int[] tx = graph.createTransformedEdgeIndex();
		
		// Including virtual edges
		int[] edgeIds = graph.getEdgeIds();
		int nEdges = edgeIds.length;
		int nBytes = 0;
		
		// out Index
		int[] idxs = new int[nEdges];
		
		// Geoms tmp File 
		File tmpFile = Utils.createTmpFile(workDir);
		OutputStream tmpOs = new BufferedOutputStream(new FileOutputStream(tmpFile));
		DataOutput tmpOut = new DataOutputStream(tmpOs);
		
		// index 1..nEdges-2, first and last index are virtual edges
		int n = 0;
		try {
			for (int edgeIdx = 1; edgeIdx < nEdges-1; edgeIdx++) {
			
				// Resolve geometry on fwd edges only
			
				int edgeId = edgeIds[edgeIdx];
				if (Graph.isReverse(edgeId)) {
					// is backward edge
					// defer lookup geometry
				}
				else {
					// is forward edge
					// lookup geometry from graph
					idxs[edgeIdx] = nBytes;
					LatLons coords = graph.lookupGeometry(edgeIdx);
					short nCoords = (short) coords.getSize();
					tmpOut.writeShort(nCoords);
					nBytes += 2;
					for (int i = 0; i < nCoords; i++) {
						tmpOut.writeLong(coords.getCoord(i));
						nBytes += 8;
					}
					n++;
					if (n % 500_000 == 0) {
						log.progress(Utils.DF(n) + " Geometries of " + Utils.DF(nEdges) + " Edges extracted.");
					}
				}
			}
		} finally {
			tmpOs.close();
		}
		log.info(Utils.DF(n) + " Geometries of " + Utils.DF(nEdges) + " Edges extracted.");

		// Process backward oriented edges
		log.info("Indexing Reverse Edges");
		// This second pass runs after every forward offset is known, because a reverse edge may
		// precede its forward twin in index order.
		for (int edgeIdx = 1; edgeIdx < nEdges-1; edgeIdx++) {
			int edgeId = edgeIds[edgeIdx];
			if (Graph.isReverse(edgeId)) {
				// resolve corresponding fwd edge index
				int fwdEdgeId = (edgeId & 0x7FFFFFFF) - 1;
				// tx maps an id to an index at position id - 1; e.g. a masked reverse id of 8
				// gives forward id 7, read from tx[6].
				int fwdEdgeIdx = tx[fwdEdgeId-1];
				int fwdCoordsIdx = idxs[fwdEdgeIdx];
				// set highest bit as ReverseEdge Marker
				idxs[edgeIdx] = fwdCoordsIdx | 0x80000000;
			}
		}
		tx = null;
		log.info("Writing Edge to Coordinate Index");
		for (int i=0; i<nEdges; i++) {
			dout.writeInt(idxs[i]);
			nBytesWritten += 4;
			if (i % 1_000_000 == 0) {
				log.progress(Utils.DF(i) + " Entries written");
			}
		}

		log.info("Writing Coordinates");
		// The staged records are copied after the index, so the stored offsets count from
		// fptrCoords.
		InputStream is = new BufferedInputStream(new FileInputStream(tmpFile));
		long fileSize = tmpFile.length();
		long nReadTotal = 0;
		byte[] buf = new byte[32768];
		try {
			int nRead = is.read(buf);
			while (nRead > 0) {
				dout.write(buf, 0, nRead);
				nBytesWritten += nRead;
				nReadTotal += nRead;
				log.progress(Utils.DF(nReadTotal) + " of " + Utils.DF(fileSize) + " Bytes written"); 
				nRead = is.read(buf);
			}
		} finally {
			is.close();
		}
		log.progress(Utils.DF(nReadTotal) + " of " + Utils.DF(fileSize) + " Bytes written"); 

		tmpFile.delete();
		return nBytesWritten;
	}

	/*
		4 bytes per edge – pointer into the name data
		
		name data, each distinct name once:
			2 bytes – utf-8 name length (b1)
			b1 bytes – utf-8 name
	 */
	private int writeNames(DataOutput dout, File workDir) throws Exception {
		
		// Writes one int offset per edge, then each distinct name once as a 2-byte length followed
		// by its UTF-8 bytes. Name and edge-index pairs are sorted externally so equal names
		// arrive together. Returns nEdges * 4 plus the name bytes.
		log.progress("Processing Streetnames");
		int nEdges = graph.getEdgeIds().length;
		VarMergeSorter<VarKeyVal<VarString, VarInt>> sorter = new VarMergeSorter<>(4096, workDir);
		
		for (int edgeIdx=0; edgeIdx<nEdges; edgeIdx++) {
			VarString name = graph.lookupEdgeName(edgeIdx);
			VarInt idx = new VarInt(edgeIdx);
			VarKeyVal<VarString, VarInt> kv = new VarKeyVal<>(name, idx); 
			sorter.add(kv);
			if ((edgeIdx+1) % 1_000_000 == 0) {
				log.progress(Utils.DF(edgeIdx+1) + " of " + Utils.DF(nEdges) + " Edges read");
			}
		}
		
		File tmpFile = Utils.createTmpFile(workDir);
		OutputStream tmpOs = new BufferedOutputStream(new FileOutputStream(tmpFile));
		DataOutput tmpOut = new DataOutputStream(tmpOs);
		
		int[] ptrs = new int[nEdges];
		int currentPtr = 0;
		int previousPtr = 0;
		VarString currentName = null;
		VarString previousName = null;
		int en = 0;

		try {
			for (VarKeyVal<VarString, VarInt> kv : sorter) {
				currentName = kv.getKey();

				// A new name is written and its start becomes previousPtr, which later duplicates
				// reuse; e.g. names A, A, B with a 3-byte A give both A edges 0 and B 5.
				if (!currentName.equals(previousName)) {
					previousPtr = currentPtr;
					byte[] bytes = currentName.getUTF8Bytes();
					short bytesLen = (short) bytes.length;
					tmpOut.writeShort(bytesLen);
					currentPtr += 2;
					tmpOut.write(bytes);
					currentPtr += bytesLen;
					// Kept as a copy for comparison with the entries that follow.
					previousName = currentName.copy();
				}
				int idx = kv.getVal().getInt();
				// Each edge index was added exactly once, so every slot receives the offset of its
				// name.
				ptrs[idx] = previousPtr;
			
				en++;
				if (en % 1_000_000 == 0) {
					log.progress(Utils.DF(en) + " of " + Utils.DF(nEdges) + " Edges sorted");
				}
			}
			sorter.clear();
		} finally {
			tmpOs.close();
		}
		
		int nBytesWritten = 0;
		log.info("Writing Edge to Name Index at " + new Date().toString());
		for (int i=0; i<ptrs.length; i++) {
			dout.writeInt(ptrs[i]);
			nBytesWritten += 4;
			if ((i+1) % 1_000_000 == 0) {
				log.progress(Utils.DF(i+1) + " Entries written");
			}
		}  

		log.info("Writing Names at " + new Date().toString()); 
		// Name records follow the index, so the stored offsets count from fptrNames.
		InputStream is = new BufferedInputStream(new FileInputStream(tmpFile));
		long fileSize = tmpFile.length();
		long nReadTotal = 0;
		byte[] buf = new byte[32768];
		try {
			int nRead = is.read(buf);
			while (nRead > 0) {
				dout.write(buf, 0, nRead);
				nBytesWritten += nRead;
				nReadTotal += nRead;
				log.progress(Utils.DF(nReadTotal) + " of " + Utils.DF(fileSize) + " Bytes written"); 
				nRead = is.read(buf);
			}
		} finally {
			is.close();
		}

		log.info(Utils.DF(nReadTotal) + " of " + Utils.DF(fileSize) + " Bytes written");
		tmpFile.delete();
		return nBytesWritten;
	}
}
