package de.cm.osm2po.model;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class QuadTiles implements Var<QuadTiles> {


	public static final byte TILE_KIND_EMPTY = 0;

	public static final byte TILE_KIND_BOTH = 1;

	public static final byte TILE_KIND_FULL = 2;

	public static final byte BOTTOM_LEFT = 0;

	public static final byte BOTTOM_RIGHT = 1;

	public static final byte TOP_LEFT = 2;

	public static final byte TOP_RIGHT = 3;

	protected static final byte BOTTOM_LEFT_MASK = 0x1 << BOTTOM_LEFT;

	protected static final byte BOTTOM_RIGHT_MASK = 0x1 << BOTTOM_RIGHT;

	protected static final byte TOP_LEFT_MASK = 0x1 << TOP_LEFT;

	protected static final byte TOP_RIGHT_MASK = 0x1 << TOP_RIGHT;

	protected static final byte BOTTOM_MASK = BOTTOM_LEFT_MASK | BOTTOM_RIGHT_MASK;

	protected static final byte LEFT_MASK = BOTTOM_LEFT_MASK | TOP_LEFT_MASK;

	protected static final byte TOP_MASK = TOP_LEFT_MASK | TOP_RIGHT_MASK;

	protected static final byte RIGHT_MASK = BOTTOM_RIGHT_MASK | TOP_RIGHT_MASK;


	/**
	 * Indexed [lat + 90][lon + 180], one root per 1-degree cell. Cells that were never created
	 * stay null.
	 */
	private RootTile[][] grid = new RootTile [180][360];

	private int maxId = 0;

	private byte maxLevel = 0;


	public final int getMaxId() {
		return maxId;
	}

	public final byte getMaxLevel() {
		return maxLevel;
	}


	public abstract class Tile {

		private final int id;

		private final byte kind;

		private QuadTile[] quadTiles;


		private Tile(byte kind) {
			// Ids come from one counter shared by the whole QuadTiles instance and follow creation
			// order.
			this.id = ++maxId;
			this.kind = kind;
		}

		public final int getId() {
			return id;
		}


		public final byte getKind() {
			return kind;
		}


		public final boolean isLeaf() {
			return null == quadTiles;
		}


		/**
		 * Side length in degrees. A root tile is 1 degree, so level 3 is 0.125.
		 */
		public final double getSize() {
			return 1d / (1 << getLevel());
		}


		public abstract Tile getParent();


		public abstract byte getLevel();


		public abstract byte getQuad();


		/**
		 * Replaces any existing child at this quad. Quad must be 0..3, otherwise the array access
		 * throws.
		 */
		public final Tile createTile(byte kind, byte quad) {

			byte level = (byte) (getLevel() + 1);

			if (level > 15) throw new IllegalArgumentException("QuadTile-Level exceeds 15");

			// maxLevel only ever grows, even when tiles are replaced.
			if (level > maxLevel) maxLevel = level;

			if (null == quadTiles) quadTiles = new QuadTile [4];

			QuadTile qt = new QuadTile(kind, quad, level, this);

			quadTiles [quad] = qt;

			return qt;
		}


		public final Tile getTile(byte quad) {
			if (null == quadTiles) return null;
			return quadTiles [quad];
		}


		@Override
		public String toString() {
			return getClass().getSimpleName() + " [id=" + getId() + ", center=" + calcCenter(this) + ", kind=" + getKind()
					+ ", isLeaf=" + isLeaf() + ", level=" + getLevel() + ", quad=" + getQuad() + ", size=" + getSize() + "]";
		}
	}


	public final class RootTile extends Tile {

		private final int y;

		private final int x;


		private RootTile(byte kind, int y, int x) {
			super(kind);
			this.y = y;
			this.x = x;
		}


		public final int getY() {
			return y;
		}


		public final int getX() {
			return x;
		}


		@Override
		public Tile getParent() {
			return null;
		}


		@Override
		public byte getLevel() {
			return 0;
		}


		@Override
		public byte getQuad() {
			return 0;
		}
	}


	public final class QuadTile extends Tile {

		private final byte quad;

		private final byte level;

		private Tile parent;


		private QuadTile(byte kind, byte quad, byte level, Tile parent) {
			super(kind);
			this.quad = quad;
			this.level = level;
			this.parent = parent;
		}


		@Override
		public Tile getParent() {
			return parent;
		}


		@Override
		public byte getLevel() {
			return level;
		}


		@Override
		public byte getQuad() {
			return quad;
		}
	}


	// ------------------------------ stuff -------------------------------


	public final Tile createTile(byte kind, int y, int x) {
		if (y < 0 || y >= 180) throw new ArrayIndexOutOfBoundsException(y);
		if (x < 0 || x >= 360) throw new ArrayIndexOutOfBoundsException(x);
		RootTile rt = new RootTile(kind, y, x);
		grid [y][x] = rt;
		return rt;
	}


	public final Tile createTile(byte kind, long path) {

		// Path layout from the low bit up: 16 bits root cell index (y * 360 + x), 4 bits level,
		// then 2 bits per quad with the deepest quad lowest. Example: y=1, x=2 gives a cell index
		// of 362.
		int yx = (int) (path & 0xFFFFl);
		path >>>= 16;
		int y = yx / 360;
		int x = yx - y * 360;

		int level = (int) (path & 15l); // Max QuadTile-Level is 15
		path >>>= 4;

		// Only root paths are accepted here. Quad tiles must be created through their parent's
		// createTile.
		if (level > 0) throw new IllegalArgumentException("RootTile level must be 0");

		return createTile(kind, y, x);
	}


	/**
	 * Finds the Tile with exactly the same size on the top right of the given Tile. If the topRightTile is bigger than the
	 * given Tile, <code>null</code> will be returned.
	 */
	public final Tile findAdjacentTopRightTileOf(Tile tile) {

		Tile tileTopRight = null;

		// A bottom-left quad has its top-right corner neighbour inside the same parent.
		if (tile.getLevel() > 0 && BOTTOM_LEFT == tile.getQuad()) {

			// (0) The simple case: tile is bottom left of a higher level tile
			// --------------------------------------------------------------------------------

			tileTopRight = tile.getParent().getTile(TOP_RIGHT);
		}

		else {

			// (1) We find the tile or higher ordered tile on the top of the given tile.
			// ---------------------------------------------------------------------------------
			// Note: We call this tileTop, but it must not be on top through the whole way up.
			// ---------------------------------------------------------------------------------

			Tile tileTop = findAdjacentTileOf(tile, BOTTOM_MASK, 2, 1, 0);

			if (null == tileTop) return null; // Nothing found on top

			// (2) If tileTop is higher ordered, we must adjust the tile.
			// -------------------------------------------------------------------------------------

			while (tileTop.getLevel() < tile.getLevel()) {
				if (TOP_RIGHT != tile.getQuad()) return null; // No chance; tile is not 'half' top right
				tile = tile.getParent();
				// Note: tileTop must not be on top through the whole way up,
				// so we adjust tile until we reach mutual parent.
			}

			// (3) We find the tile or higher ordered tile to the right of tileTop.
			// ------------------------------------------------------------------------------------

			tileTopRight = findAdjacentTileOf(tileTop, LEFT_MASK, 1, 0, 1);
		}


		// (4) Eventually we have to collect the leaf-tiles of what we found before. The leaf-tiles
		// must be equal or smaller to the given tile, but if the function above found a higher
		// ordered tile, we discard it. It would be wrong arithmetic to cut in parts.
		// ---------------------------------------------------------------------------------------

		List<Tile> tileList = new ArrayList<Tile>();
		// Only the corner-touching leaf is collected. If a coarser tile is found, that tile itself
		// is added when it is a leaf.
		collectBorderTilesOf(tileTopRight, tileList, BOTTOM_LEFT_MASK);

		if (0 == tileList.size()) {
			return null; // Nothing found
		}

		else if (1 == tileList.size()) {
			return tileList.get(0);
		}


		// We found more than one - not equal sized topRightTile-s - which *should* be impossible
		// to arise since it's guaranteed that only QuadTile-s with a level >= 1 shall be considered
		// in this method, because the rootTiles take care of the special right side <-> left side
		// cases. To find out if an error is in the algorithm, we throw an Exception and not return
		// an empty topRightTile-List.

		throw new IllegalStateException("Sth. went terribly wrong");
	}


	/**
	 * Finds the Tile with exactly the same size on the bottom right of the given Tile. If the bottomRightTile is bigger than the
	 * given Tile, <code>null</code> will be returned.
	 */
	public final Tile findAdjacentBottomRightTileOf(Tile tile) {

		Tile tileBottomRight = null;

		if (tile.getLevel() > 0 && TOP_LEFT == tile.getQuad()) {

			// (0) The simple case: tile is top left of a higher level tile
			// --------------------------------------------------------------------------------

			tileBottomRight = tile.getParent().getTile(BOTTOM_RIGHT);
		}

		else {

			// (1) We find the tile or higher ordered tile on the bottom of the given tile.
			// ---------------------------------------------------------------------------------
			// Note: We call this tileBottom, but it must not be on the bottom through the whole way up.
			// ---------------------------------------------------------------------------------

			Tile tileBottom = findAdjacentTileOf(tile, TOP_MASK, -2, -1, 0);

			if (null == tileBottom) return null; // Nothing found on the bottom

			// (2) If tileBottom is higher ordered, we must adjust the tile.
			// -------------------------------------------------------------------------------------

			while (tileBottom.getLevel() < tile.getLevel()) {
				if (BOTTOM_RIGHT != tile.getQuad()) return null; // No chance; tile is not 'half' bottom right
				tile = tile.getParent();
				// Note: tileBottom must not be on the bottom through the whole way up,
				// so we adjust tile until we reach mutual parent.
			}

			// (3) We find the tile or higher ordered tile to the right of tileBottom.
			// ------------------------------------------------------------------------------------

			tileBottomRight = findAdjacentTileOf(tileBottom, LEFT_MASK, 1, 0, 1);
		}


		// (4) Eventually we have to collect the leaf-tiles of what we found before. The leaf-tiles
		// must be equal or smaller to the given tile, but if the function above found a higher
		// ordered tile, we discard it. It would be wrong arithmetic to cut in parts.
		// ---------------------------------------------------------------------------------------

		List<Tile> tileList = new ArrayList<Tile>();
		collectBorderTilesOf(tileBottomRight, tileList, TOP_LEFT_MASK);

		if (0 == tileList.size()) {
			return null; // Nothing found
		}

		else if (1 == tileList.size()) {
			return tileList.get(0);
		}


		// We found more than one - not equal sized bottomRightTile-s - which *should* be impossible
		// to arise since it's guaranteed that only QuadTile-s with a level >= 1 shall be considered
		// in this method, because the rootTiles take care of the special right side <-> left side
		// cases. To find out if an error is in the algorithm, we throw an Exception and not return
		// an empty bottomRightTile-List.

		throw new IllegalStateException("Sth. went terribly wrong");
	}


	public final List<Tile> findAdjacentTilesOf(Tile tile) {

		List<Tile> tileList = new ArrayList<Tile>();

		// top
		Tile tileTop = findAdjacentTileOf(tile, BOTTOM_MASK, 2, 1, 0);
		collectBorderTilesOf(tileTop, tileList, BOTTOM_MASK);

		// right
		Tile tileRight = findAdjacentTileOf(tile, LEFT_MASK, 1, 0, 1);
		collectBorderTilesOf(tileRight, tileList, LEFT_MASK);

		// corner top right
		Tile tileTopRight = findAdjacentTopRightTileOf(tile);
		if (tileTopRight != null) tileList.add(tileTopRight);

		// corner bottom right
		Tile tileBottomRight = findAdjacentBottomRightTileOf(tile);
		if (tileBottomRight != null) tileList.add(tileBottomRight);

		return tileList;
	}


	/**
	 * Returns the same-size neighbour across one edge, or its nearest existing ancestor, or null.
	 * The offsets choose the direction: (2,1,0) is top and (1,0,1) is right.
	 */
	private final Tile findAdjacentTileOf(Tile tile, int sourceTilesMask, int mirrorQuadOffs, int yOffs, int xOffs) {

		// Levels never exceed 15 (see createTile), so at most 15 quads are pushed.
		int [] stack = new int [32];
		int stackSize = 0; // stackSize = tile.getLevel()

		// Search for current adjacent QuadTile of the given tile, so we know to which the goal is.
		// The searching stops if we found a QuadTile on position sourceTileMask.

		while (true) {

			// Continue search on the neighbouring root tile (wrapping around the grid)
			if (0 == tile.getLevel()) {
				RootTile rootTile = (RootTile)tile;
				int y = rootTile.y + yOffs;
				int x = rootTile.x + xOffs;
				if (y >= 180) y -= 180;
				else if (y < 0) y += 180;
				if (x >= 360) x -= 360;
				else if (x < 0) x += 360;
				tile = grid [y][x];
				break;
			}

			// We found the tile
			if (0 != ((1 << tile.getQuad()) & sourceTilesMask)) {
				// The neighbour is the sibling across the shared edge, inside the same parent.
				tile = tile.getParent().getTile((byte) (tile.getQuad()+mirrorQuadOffs));
				break;
			}

			// Ascend because the neighbour is outside this parent. Quads are recorded so they
			// can be mirrored on the way down.
			stack [stackSize++] = tile.getQuad(); // OVERFLOW should not occur
			tile = tile.getParent();
		}


		// Now we have the current adjacent QuadTile of the given tile.
		// To find out which QuadTile we have to assign we replay stack.

		while (stackSize > 0) {

			if (null == tile) break;

			if (null == tile.quadTiles) break;

			stackSize--;

			// Mirrors each recorded quad back across the shared edge. Descent stops early at a
			// leaf or a gap, so the result may be larger than the input tile, or null.
			int quadTileIndex = stack [stackSize] - mirrorQuadOffs;

			tile = tile.getTile((byte) quadTileIndex);
		}

		return tile;
	}


	/**
	 * Adds leaves under the tile that lie on the masked border, recursing depth-first. A null tile
	 * adds nothing.
	 */
	private void collectBorderTilesOf(Tile tile, List<Tile> tileList, int borderTilesMask) {

		if (null == tile) return;

		if (null == tile.quadTiles) {
			tileList.add(tile);
		}

		else {
			for (byte quad = 0; quad < 4; ++quad) {
				if (0 == ((1 << quad) & borderTilesMask)) continue;
				collectBorderTilesOf(tile.getTile(quad), tileList, borderTilesMask);
			}
		}
	}


	public void visit(TileVisitor visitor) {
		for (int y=0; y < 180; ++y) {
			for (int x=0; x < 360; ++x) {
				traverse(grid [y][x], visitor);
			}
		}
	}


	private void traverse(Tile tile, TileVisitor visitor) {

		if (null == tile) return;

		// When the visitor returns false, that tile's subtree is skipped, but the walk over the
		// rest of the grid continues.
		if (! visitor.visit(tile)) return;

		if (tile.quadTiles != null) {
			for (int i=0; i < 4; ++i) {
				traverse(tile.quadTiles [i], visitor);
			}
		}
	}


	public Tile findTile(int y, int x, byte... quads) {

		Tile tile = grid [y][x];

		if (quads != null) {
			for (byte q : quads) {
				if (null == tile || null == tile.quadTiles) return null;
				tile = tile.quadTiles [q];
			}
		}

		return tile;
	}


	public Tile findTile(long path) {

		int yx = (int) (path & 0xFFFFl);
		path >>>= 16;
		int y = yx / 360;
		int x = yx - y * 360;

		int level = (int) (path & 15l); // Max QuadTile-Level is 15
		path >>>= 4;

		Tile tile = grid [y][x];

		while (0 < level--) {

			if (null == tile || null == tile.quadTiles) return null;

			// Consumes quads from the low end. This replays the path in the reverse of the order
			// calcPath(Tile) descends, since calcPath put the root-side quad highest.
			int q = (int) (path & 3l);
			path >>>= 2;

			tile = tile.quadTiles [q];
		}

		return tile;
	}



	/**
	 * Find nearest Tile upwards to given path or return null if no Tile could be found.
	 * A given non-Tile-path leads to returning no Tile, because you won't find a Tile downwards.
	 * A given Tile-path leads to itself or a nearer ancestor-or-self Tile or null.
	 */
	public Tile findAncestorOrSelfTile(long path) {

		Tile tile = null;

		int level = calcPathLevel(path);

		// Tries the path, then each shorter parent path, down to level 0. Returns null only if the
		// root cell itself is empty.
		while (null == tile && level >= 0) {
			tile = findTile(path);
			if (level-- > 0) path = calcParentPath(path);
		}

		return tile;
	}


	public long calcPath(Tile tile) {

		long path = 0;
		int level = 0;

		// Quads are pushed in from the leaf upwards, so the root's child ends up highest. The last
		// shift inside the loop leaves one spare 2-bit gap, which the shift after the loop extends
		// to make room for the level nibble.
		while (tile.getLevel() > 0) {
			path |= tile.getQuad();
			path <<= 2;
			++level;
			tile = tile.getParent();
		}

		// Together with the loop's last shift this is 4 bits for the level. With no quads, path
		// stays 0, so only the level and the cell are set.
		path <<= 2;
		path |= level & 0xF;
		path <<= 16;

		RootTile rootTile = (RootTile) tile;

		path |= (rootTile.y * 360 + rootTile.x);

		return path;
	}


	public static long calcPath(int y, int x, byte... quads) {

		long path = 0;
		int level = 0;

		if (y < 0 || y >= 180) throw new ArrayIndexOutOfBoundsException (y);
		if (x < 0 || x >= 360) throw new ArrayIndexOutOfBoundsException (x);

		if (quads != null) {

			// Walks quads backwards so that quads[0] (the root's child) lands in the highest bits,
			// the same as calcPath(Tile). Findtile(long) reads from the low end, so it sees the
			// deepest quad first.
			for (int i=quads.length-1; i >= 0; --i) {

				byte quad = quads [i];

				if (quad < 0 || quad > 3) throw new IllegalArgumentException("The index of a QuadTile must be 0..3");

				path |= quad;
				path <<= 2;

				++level;
			}
		}

		path <<= 2;
		path |= level & 0xF;
		path <<= 16;

		path |= (y * 360 + x);

		return path;
	}


	public static long calcParentPath(long path) {

		int level = (int) ((path >>> 16) & 0xF);

		if (0 == level) throw new IllegalArgumentException("Can't decrease root level 0");

		// Clears the level nibble (bits 16..19) and the deepest quad, which sits just above the
		// level at bit 20 + 2*(level-1). Example: level 3 clears bits 24..25, and the level
		// becomes 2.
		long mask = ~(((3l) << ((level * 2) - 2 + 4 + 16)) | (0xF0000)); // Mask quad and level

		path &= mask;
		path |= ((level - 1) << 16); // New level

		return path;
	}


	public static byte calcPathLevel(long path) {

		return (byte) ((path >>> 16) & 0xF);
	}


	public static byte calcPathQuad(long path) {

		path >>>= 16; // level and quad
		long level = path & 0xF;

		// The deepest quad is the lowest quad pair, directly above the 4 level bits. This is
		// meaningless for level 0, where the shift would be 2 bits too small.
		path >>>= (4l + ((level-1l) * 2l)); // quad on end
		path &= 0x3;

		return (byte) path;
	}


	public static LatLon calcCenter(Tile tile) {

		// The center is added to the bottom left corner.

		double lat = 0;
		double lon = 0;

		int level = tile.getLevel();
		double size = 1d / (1 << level);
		double sizeHalf = size/2d;

		while (level > 0) {

			// Each ancestor adds its own offset at its own level's size. The final center uses
			// half of the original tile's size.
			size = 1d / (1 << level);

			switch (tile.getQuad()) {
				case BOTTOM_RIGHT : lon += size;
					break;
				case TOP_LEFT : lat += size;
					break;
				case TOP_RIGHT : lat += size; lon += size;
					break;
			}

			tile = tile.getParent();

			--level;
		}

		RootTile rt = (RootTile) tile;

		// Root cell y=0 is latitude -90 and x=0 is longitude -180. Example: the root at y=90,
		// x=180 has its center at (0.5, 0.5).
		lat += rt.y - 90;
		lon += rt.x - 180;

		lat += sizeHalf;
		lon += sizeHalf;

		return new LatLon(lat, lon);
	}


	public interface TileVisitor {
		boolean visit(Tile tile);
	}


	// ------------------------------ stream stuff -------------------------------


	@Override
	public void writeToStream(final OutStream outStream) {

		// The visitor runs pre-order, so every parent is written before its children.
		// readFromStream relies on this, because it looks up the parent path of each quad tile.
		visit(new TileVisitor () { public boolean visit(Tile tile) {
			VarNum.writeUnsigned(calcPath(tile), outStream);
			outStream.writeByte(tile.kind);
			return true;
		}});

		// End marker. Long.MIN_VALUE cannot come from calcPath, because paths never use bit 63
		// with a level of 15 or less.
		VarNum.writeUnsigned(Long.MIN_VALUE, outStream);
	}


	@Override
	public QuadTiles readFromStream(InStream inStream) {

		while (true) {

			long path = VarNum.readUnsigned(inStream);

			if (Long.MIN_VALUE == path) break;

			byte kind = inStream.readByte();

			if (0 == calcPathLevel(path)) {

				createTile(kind, path);
			}

			else {

				long parentPath = calcParentPath(path);
				Tile parentTile = findTile(parentPath);
				// A missing parent makes findTile return null and throws here. The input must list
				// parents first.
				parentTile.createTile(kind, calcPathQuad(path));
			}
		}

		return this;
	}


	// ------------------------------ readers -------------------------------


	public QuadTiles() {}


	public QuadTiles(Connection dbCon, String tableName, Log log) throws SQLException {

		if (null == log) log = Log.empty();

		log.info("Reading QuadTiles from database table '" + tableName + "'");

		String sql = "SELECT count(*) FROM " + tableName + ";";
		PreparedStatement ps = dbCon.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		rs.next();
		long nRows = rs.getLong(1);
		rs.close();
		ps.close();

		// Ordered by level so that parents exist before their children are attached.
		sql = "SELECT qid, qlevel, qkind, quad FROM " + tableName + " ORDER by qlevel;";

		log.debug(sql);

		ps = dbCon.prepareStatement(sql);
		ps.setFetchSize(1024);

		rs = ps.executeQuery();

		long n = 0;

		try {
			while (rs.next()) {

				if (++n % 100_000L == 0) log.progress(Utils.DF(n)+" of "+Utils.DF(nRows)+" rows read - "+ Utils.MB());

				long path = rs.getLong("qid");
				int level = rs.getInt("qlevel");
				byte kind = (byte) rs.getInt("qkind");
				byte quad = (byte) rs.getInt("quad");

				if (0 == level) {

					createTile(kind, path);
				}

				else {

					long parentPath = calcParentPath(path);
					Tile parentTile = findTile(parentPath);
					// Uses the stored quad column rather than calcPathQuad(path).
					parentTile.createTile(kind, quad);
				}
			}

			log.info(Utils.DF(n)+" of " + Utils.DF(nRows) + " rows read");
		}
		finally {
			rs.close();
			ps.close();
		}
	}
}
