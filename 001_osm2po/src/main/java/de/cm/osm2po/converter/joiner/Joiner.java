package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.converter.Tiler;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The join step (cmd=j): reads the tiles back, resolves the ways' nodes into joined ways, passes
 * each through the configured {@link JoinFilter} and writes the files that
 * {@link JoinedWaysIterator} reads.
 * <p>
 * The node tiles are loaded in loops of at most {@code maxTilesPerLoop} tiles, fewer when the
 * free heap falls under {@code reservedXmx}. Each loop resolves what it can of the ways still
 * open and hands the rest on to the next loop. A finished way goes into the joined-way file of
 * the first tile (lowest id) that holds its first node. Ways whose nodes are in no tile are
 * dropped. Relations give the ways their memberships, and those of main
 * clazz -128 are written as {@link Restriction}s.
 */
public class Joiner implements Processor {

	/** Joined ways of tile n are in {@code tj_n.2po}. */
	public static final String JOINED_WAYS_PREFIX = "tj_";
	public static final String JOINED_WAYS_SUFFIX = ".2po";
	public static final String RESTRICTIONS_FILENAME = "tj_restrictions.2po";

	private Config config;
	private Log log;
	private File workDir;
	private JoinFilter joinFilter;
	private Tile[] tiles;

	private Map<Long, List<Membership>> membershipMap;
	private Map<Integer, OutStream> tileOutStreams;

	private long nWaysJoined;
	private long nWaysWritten;
	private long nWaysIncomplete;

	/**
	 * Returns the joined-way file of a tile.
	 */
	public static File JOINED_WAYS_FILE(File workDir, int tileId) {
		return new File(workDir, JOINED_WAYS_PREFIX + tileId + JOINED_WAYS_SUFFIX);
	}

	@Override
	public void init(Config config) {
		this.config = config;
		this.log = config.getLog();
		this.workDir = config.getWorkDir();
		try {
			joinFilter = config.getJoinFilterClass().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		log.info("Joining Ways in '" + workDir + "' with '" + joinFilter.getClass().getSimpleName() + "'");
		joinFilter.open(config, null);

		// Files of an earlier join are removed, so the iterator never mixes two runs.
		for (File file : workDir.listFiles()) {
			if (JoinedWaysIterator.tileIdOf(file) >= 0) {
				file.delete();
			}
		}

		TileManager tileManager = new TileManager(config).readFromFile();
		tiles = tileManager.getTiles();
		tileOutStreams = new HashMap<>();
		log.info(tiles.length + " tiles, " + Utils.DF(tileManager.getNumberOfWays()) + " ways, "
				+ Utils.DF(tileManager.getNumberOfRelations()) + " relations");
	}

	@Override
	public void run() {
		// Relations are read first so that memberships are known when the ways are joined.
		readRelations();

		File inFile = new File(workDir, Tiler.RAW_WAYS_FILENAME);
		// The first loop reads the raw ways file, which starts with a type byte. Later loops read
		// temp files without that byte, whose records also carry a tile id and the nodes found so
		// far.
		boolean raw = true;
		int nTilesDone = 0;
		int nLoops = 0;

		do {
			Map<Long, Node> nodeMap = new HashMap<>();
			Map<Long, Integer> tileIdMap = new HashMap<>();
			// loadTiles always takes at least one tile, so every loop makes progress and the
			// do-while ends.
			int nTilesLoop = loadTiles(nTilesDone, nodeMap, tileIdMap);
			nTilesDone += nTilesLoop;
			boolean lastLoop = nTilesDone >= tiles.length;
			log.info("Loop " + (++nLoops) + ": " + nTilesLoop + " tiles, " + Utils.DF(nodeMap.size())
					+ " nodes - " + Utils.MB());

			// The last loop writes no pending file; ways still missing nodes are counted and
			// dropped.
			File outFile = lastLoop ? null : Utils.createTmpFile(workDir);
			OutStream pending = lastLoop ? null : new OutStreamDisk(outFile);
			InStream inStream = new InStreamDisk(inFile);
			if (raw) {
				inStream.readByte(); // TypeId skipped
			}

			OsmWay osmWay = new OsmWay();
			while (!inStream.isEof()) {
				osmWay.readFromStream(inStream);
				int nRefs = osmWay.getRefsSize();
				Node[] nodes = new Node[nRefs];
				// This stays -1 until the first node is found; a pending record brings the tile id
				// found in an earlier loop.
				int tileId = -1;
				if (!raw) {
					tileId = inStream.readInt();
					for (int i = 0; i < nRefs; i++) {
						if (0 != inStream.readByte()) {
							nodes[i] = new Node().readFromStream(inStream);
						}
					}
				}

				boolean complete = true;
				for (int i = 0; i < nRefs; i++) {
					if (null == nodes[i]) {
						long ref = osmWay.getRef(i);
						nodes[i] = nodeMap.get(ref);
						// A way's tile is that of its first node, taken in the loop that finds
						// that node.
						if (0 == i && null != nodes[i]) {
							tileId = tileIdMap.get(ref);
						}
						complete &= null != nodes[i];
					}
				}

				if (complete) {
					join(osmWay, nodes, tileId);
				} else if (lastLoop) {
					nWaysIncomplete++;
				} else {
					// A pending record holds the way, its tile id, then for each node a presence
					// byte and the node if present.
					osmWay.writeToStream(pending);
					pending.writeInt(tileId);
					for (Node node : nodes) {
						pending.writeByte((byte) (null == node ? 0 : 1));
						if (null != node) {
							node.writeToOsmNodeStream(pending);
						}
					}
				}
			}
			inStream.close();

			// Only temp files are deleted; the raw ways file stays.
			if (!raw) {
				inFile.delete();
			}
			if (!lastLoop) {
				pending.close();
				inFile = outFile;
				raw = false;
			}
		} while (nTilesDone < tiles.length);

		if (nWaysIncomplete > 0) {
			log.warn(Utils.DF(nWaysIncomplete) + " ways dropped, their nodes are missing");
		}
		log.info(Utils.DF(nWaysWritten) + " of " + Utils.DF(nWaysJoined) + " joined ways written - " + Utils.MB());
	}

	/**
	 * Loads the nodes of the tiles from index first on, at least one tile, at most
	 * maxTilesPerLoop, and no more once the free heap is below reservedXmx.
	 * @return the number of tiles loaded
	 */
	private int loadTiles(int first, Map<Long, Node> nodeMap, Map<Long, Integer> tileIdMap) {
		int n = 0;
		Runtime rt = Runtime.getRuntime();
		while (first + n < tiles.length && n < config.getMaxTilesPerLoop()) {
			// Free heap is max - (total - free). It is checked only after the first tile, so one
			// tile loads even when free heap is under reservedXmx.
			if (n > 0 && rt.maxMemory() - (rt.totalMemory() - rt.freeMemory()) < config.getReservedXmx()) {
				break;
			}
			Tile tile = tiles[first + n];
			Integer tileId = tile.getId();
			InStream inStream = new InStreamDisk(tile.getNodesFile(workDir));
			inStream.readByte(); // TypeId skipped
			while (!inStream.isEof()) {
				Node node = new Node().readFromStream(inStream);
				// A node of a tile's buffer is in the neighbour tiles too; the first tile holding
				// it, the one of lowest id, stays its tile.
				if (null == nodeMap.putIfAbsent(node.getId(), node)) {
					// tileIdMap is filled only together with nodeMap, so every node found has a
					// tile id.
					tileIdMap.put(node.getId(), tileId);
				}
			}
			inStream.close();
			n++;
		}
		return n;
	}

	/**
	 * Collects the memberships of the ways and writes the restrictions.
	 */
	private void readRelations() {
		membershipMap = new HashMap<>();
		OutStream restrictionStream = new OutStreamDisk(new File(workDir, RESTRICTIONS_FILENAME));
		restrictionStream.writeByte(VarTypeDesk.typeIdOf(Restriction.class));
		long nRestrictions = 0;

		InStream inStream = new InStreamDisk(new File(workDir, Tiler.RAW_RELATIONS_FILENAME));
		inStream.readByte(); // TypeId skipped
		OsmRelation relation = new OsmRelation();
		while (!inStream.isEof()) {
			relation.readFromStream(inStream);
			OsmRelation.Member[] members = relation.getMembers();
			// order is the member's position within the relation.
			for (int order = 0; order < members.length; order++) {
				OsmRelation.Member member = members[order];
				// Memberships are kept only for type 2 members, the type that writeRestriction
				// reads as ways.
				if (2 == member.getType()) {
					List<Membership> list = membershipMap.get(member.getRef());
					if (null == list) {
						list = new ArrayList<>(1);
						membershipMap.put(member.getRef(), list);
					}
					list.add(new Membership(member.getRole(), order, relation));
				}
			}

			// main clazz -128 marks a restriction
			if (-128 == (relation.getClazz() & ~0xf)) {
				// Clearing the low four bits leaves the main clazz: a clazz of -120 gives -128.
				if (writeRestriction(relation, restrictionStream)) {
					nRestrictions++;
				}
			}
		}
		inStream.close();
		restrictionStream.close();
		log.info(Utils.DF(membershipMap.size()) + " ways with memberships, " + Utils.DF(nRestrictions)
				+ " restrictions");
	}

	/**
	 * Writes the restriction of a relation from its first from-way (role 1), via-node (role 3)
	 * and to-way (role 2); false if one of them is missing.
	 */
	private boolean writeRestriction(OsmRelation relation, OutStream outStream) {
		// 0 means not found yet, so the first member of each role wins and a ref of 0 counts as
		// missing.
		long from = 0, via = 0, to = 0;
		for (OsmRelation.Member member : relation.getMembers()) {
			byte type = member.getType();
			byte role = member.getRole();
			if (0 == from && 2 == type && 1 == role) {
				from = member.getRef();
			} else if (0 == to && 2 == type && 2 == role) {
				to = member.getRef();
			} else if (0 == via && 1 == type && 3 == role) {
				via = member.getRef();
			}
		}
		if (0 == from || 0 == via || 0 == to) {
			return false;
		}
		new Restriction(relation.getId(), relation.getClazz(), from, via, to).writeToStream(outStream);
		return true;
	}

	/**
	 * Makes the joined way, lets the filter decide and writes it into its tile's file.
	 */
	private void join(OsmWay osmWay, Node[] nodes, int tileId) {
		Way way = new Way();
		way.setId(osmWay.getId());
		way.setName(osmWay.getName());
		way.setCustom(osmWay.getCustom());
		way.setClazz(osmWay.getClazz());
		way.setFlags(osmWay.getFlags());
		way.setKmh(osmWay.getKmh());
		way.setOneWay(osmWay.isOneWay());
		way.setRoundabout(osmWay.isRoundabout());
		way.setPolygon(osmWay.isPolygon());
		way.setLevelCrossing(osmWay.isLevelCrossing());
		way.setInvalid(osmWay.isInvalid());
		way.setNodes(nodes);
		List<Membership> memberships = membershipMap.get(osmWay.getId());
		if (null != memberships) {
			way.setMemberships(memberships.toArray(new Membership[memberships.size()]));
		}

		nWaysJoined++;
		// Every joined way reaches the filter, and tiledInto follows for both kept and dropped
		// ways.
		boolean valid = joinFilter.validate(way);
		if (valid) {
			OutStream outStream = tileOutStreams.get(tileId);
			// A tile's file is opened on its first kept way and starts with one type byte. Tiles
			// without kept ways get no file.
			if (null == outStream) {
				outStream = new OutStreamDisk(JOINED_WAYS_FILE(workDir, tileId));
				outStream.writeByte(VarTypeDesk.typeIdOf(Way.class));
				tileOutStreams.put(tileId, outStream);
			}
			way.writeToStream(outStream);
			nWaysWritten++;
		}
		joinFilter.tiledInto(tileId, valid);

		if (0 == nWaysJoined % 100000) {
			log.progress(Utils.DF(nWaysWritten) + " of " + Utils.DF(nWaysJoined) + " ways joined - " + Utils.MB());
		}
	}

	@Override
	public void close() {
		if (null != tileOutStreams) {
			for (OutStream outStream : tileOutStreams.values()) {
				outStream.close();
			}
		}
		if (null != joinFilter) {
			joinFilter.close();
		}
	}
}
