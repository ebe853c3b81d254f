package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sorts the extracted nodes into {@link Tile}s for the tiler, takes the counts of written ways
 * and relations, and writes the tile layout to the work directory when tiling is done.
 * <p>
 * The world is cut into rows of "tileSize" Y degrees from latitude -90 and columns of X degrees
 * from longitude -180 (Config's tileSize "YxX", default 10x10); the tile id is row * columns +
 * column. A node goes into its own tile and into every tile whose area, widened by the tile
 * buffer (degrees, Config's tileSize number, default 1), holds it. In single tile mode there is
 * one tile, id 0, for the whole world. Tiles with fewer nodes than "tileThreshold" are left out
 * with their files. The layout is written to "tiles.2po" (type id of TileManager, then the
 * record: tileSizeX, tileSizeY (int), tile buffer (long bits), single tile mode (byte), number of
 * ways, relations and tiles (VarNum), the {@link Tile} records).
 */
public class TileManager implements Var<TileManager> {

	public static final String FILENAME = "tiles.2po";

	private Log log;
	private File workDir;
	private int tileThreshold;

	private int tileSizeX;
	private int tileSizeY;
	private double tileBuffer;
	private boolean singleTileMode;
	private long nWays;
	private long nRelations;
	/**
	 * TreeMap keeps the ids ascending, which fixes the order of getTiles and of the written
	 * records.
	 */
	private Map<Integer, Tile> tiles = new TreeMap<Integer, Tile>();

	public TileManager() {
	}

	/**
	 * The no-argument constructor leaves workDir and log unset, so readFromFile and
	 * closeNodeTiling need this one.
	 */
	public TileManager(Config config) {
		log = config.getLog();
		workDir = config.getWorkDir();
		tileThreshold = config.getTileThreshold();
		tileSizeX = config.getTileSizeX();
		tileSizeY = config.getTileSizeY();
		tileBuffer = config.getTileBuffer();
		singleTileMode = config.isSingleTileMode();
	}

	/**
	 * Reads the layout that {@link #writeToFile()} left in the work directory into this and
	 * returns this.
	 */
	public TileManager readFromFile() {
		InStream inStream = new InStreamDisk(new File(workDir, FILENAME));
		// Read past without a check against TileManager's type id.
		inStream.readByte(); // TypeId skipped
		readFromStream(inStream);
		inStream.close();
		return this;
	}

	public void tileNode(OsmNode node) {
		if (singleTileMode) {
			tile(0, 0).writeNode(node, workDir);
			return;
		}
		double lat = node.getLat();
		double lon = node.getLon();
		// With 10x10 and buffer 1, a node at 49.5, 8.2 spans rows 13..14 and column 18, so it is
		// written to tiles 486 and 522. The range clamps at the world's edges and does not wrap
		// across longitude 180.
		int row1 = row(lat - tileBuffer), row2 = row(lat + tileBuffer);
		int col1 = col(lon - tileBuffer), col2 = col(lon + tileBuffer);
		for (int row = row1; row <= row2; row++) {
			for (int col = col1; col <= col2; col++) {
				tile(row, col).writeNode(node, workDir);
			}
		}
	}

	private int nRows() {
		// Rounds up: a tileSizeY of 7 gives 26 rows, and the last row reaches past latitude 90.
		return (180 + tileSizeY - 1) / tileSizeY;
	}

	private int nCols() {
		return (360 + tileSizeX - 1) / tileSizeX;
	}

	private int row(double lat) {
		// Clamped so that latitude 90, and anything beyond it, falls into the last row.
		return Math.max(0, Math.min(nRows() - 1, (int) Math.floor((lat + 90) / tileSizeY)));
	}

	private int col(double lon) {
		return Math.max(0, Math.min(nCols() - 1, (int) Math.floor((lon + 180) / tileSizeX)));
	}

	private Tile tile(int row, int col) {
		int id = row * nCols() + col;
		Tile tile = tiles.get(id);
		if (null == tile) {
			// The whole world. This is only reached with row and column 0.
			if (singleTileMode) {
				tile = new Tile(0, -90, -180, 90, 180);
			} else {
				tile = new Tile(id, -90 + row * tileSizeY, -180 + col * tileSizeX, -90 + (row + 1) * tileSizeY,
						-180 + (col + 1) * tileSizeX);
			}
			tiles.put(id, tile);
		}
		return tile;
	}

	/**
	 * Called once after the last node has been tiled.
	 */
	public void closeNodeTiling() {
		long nNodes = 0;
		// Iterates over a copy, because tiles are removed from the map inside the loop.
		for (Tile tile : tiles.values().toArray(new Tile[0])) {
			// Closed before the count check, so a left-out file is no longer open when it is
			// deleted.
			tile.closeNodeFile();
			if (tile.getNumberOfNodes() < tileThreshold) {
				log.warn(tile + " left out, below tileThreshold " + tileThreshold);
				tile.getNodesFile(workDir).delete();
				tiles.remove(tile.getId());
			} else {
				log.debug(tile.toString());
				nNodes += tile.getNumberOfNodes();
			}
		}
		log.info(Utils.DF(tiles.size()) + (singleTileMode ? " tile (single tile mode)"
				: " tiles of " + tileSizeY + "x" + tileSizeX + " degrees, buffer " + tileBuffer + ",")
				+ " with " + Utils.DF(nNodes) + " nodes written");
	}

	public void setNumberOfWays(long nWays) {
		this.nWays = nWays;
	}

	public void setNumberOfRelations(long nRelations) {
		this.nRelations = nRelations;
	}

	/**
	 * Ways written to the raw ways file.
	 */
	public long getNumberOfWays() {
		return nWays;
	}

	/**
	 * Relations written to the raw relations file.
	 */
	public long getNumberOfRelations() {
		return nRelations;
	}

	/**
	 * The tiles in ascending id order.
	 */
	public Tile[] getTiles() {
		return tiles.values().toArray(new Tile[0]);
	}

	public void writeToFile() {
		OutStream outStream = new OutStreamDisk(new File(workDir, FILENAME));
		outStream.writeByte(VarTypeDesk.typeIdOf(TileManager.class));
		writeToStream(outStream);
		outStream.close();
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(tileSizeX);
		outStream.writeInt(tileSizeY);
		outStream.writeLong(Double.doubleToLongBits(tileBuffer));
		outStream.writeByte((byte) (singleTileMode ? 1 : 0));
		VarNum.writeUnsigned(nWays, outStream);
		VarNum.writeUnsigned(nRelations, outStream);
		VarNum.writeUnsigned(tiles.size(), outStream);
		for (Tile tile : tiles.values()) {
			tile.writeToStream(outStream);
		}
	}

	@Override
	public TileManager readFromStream(InStream inStream) {
		// Must mirror writeToStream field by field.
		tileSizeX = inStream.readInt();
		tileSizeY = inStream.readInt();
		tileBuffer = Double.longBitsToDouble(inStream.readLong());
		singleTileMode = 0 != inStream.readByte();
		nWays = VarNum.readUnsigned(inStream);
		nRelations = VarNum.readUnsigned(inStream);
		int nTiles = (int) VarNum.readUnsigned(inStream);
		tiles.clear();
		for (int i = 0; i < nTiles; i++) {
			Tile tile = new Tile().readFromStream(inStream);
			tiles.put(tile.getId(), tile);
		}
		return this;
	}
}
