/*
 * Tests the tiling step. The tiler.osm resource is parsed into a Tiler as Main runs it, and the
 * raw way, relation, tile-manager and per-tile node files it writes into workDir are read back.
 * Their contents are turned into compact strings and compared with expected ones, once with the
 * pre-filter and once without. A separate test counts the Tiler callbacks to check that
 * QuadTilesParser delivers every node and the close of node processing before any way.
 */
package de.cm.osm2po.converter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.parser.OsmXmlParser;
import de.cm.osm2po.converter.parser.QuadTilesParser;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.model.QuadTiles;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.VarBean;

public class TilerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by tile() from the finished config; every reader below opens files relative to it, so
	 * tile() has to run first.
	 */
	private File workDir;

	/** Runs the t step on tiler.osm as Main does. */
	private void tile(String... args) throws Exception {
		List<String> list = new ArrayList<String>(Arrays.asList(args));
		list.add("workDir=" + tmp.getRoot());
		Config config = new Config(list.toArray(new String[0]));
		Tiler tiler = new Tiler();
		// The tiler is opened before the parser receives it, and the parser is closed before the
		// tiler, so all parse events reach the tiler before it closes.
		tiler.open(config);
		InputStream is = getClass().getResourceAsStream("tiler.osm");
		OsmXmlParser parser = new OsmXmlParser();
		parser.open(is, tiler, config);
		parser.parse();
		parser.close();
		is.close();
		tiler.close();
		config.close();
		workDir = config.getWorkDir();
	}

	private InStream open(String fileName) {
		InStream in = new InStreamDisk(new File(workDir, fileName));
		// Each written file begins with one type-id byte, which is skipped here so the records can
		// be read from the next byte.
		in.readByte(); // type id
		return in;
	}

	/** Per way "id: refs km/h", then "&gt;" for a one-way and "x" if invalid. */
	private String ways() {
		List<String> ways = new ArrayList<String>();
		InStream in = open(Tiler.RAW_WAYS_FILENAME);
		while (!in.isEof()) {
			OsmWay way = new OsmWay().readFromStream(in);
			String s = way.getId() + ":";
			for (int i = 0; i < way.getRefsSize(); i++) {
				s += " " + way.getRef(i);
			}
			// For example "101: 5 4 3 20 >" is way 101 with refs 5, 4, 3 at 20 km/h, marked
			// one-way.
			ways.add(s + " " + way.getKmh() + (way.isOneWay() ? " >" : "") + (way.isInvalid() ? " x" : ""));
		}
		in.close();
		return ways.toString();
	}

	private String relations() {
		List<Long> ids = new ArrayList<Long>();
		InStream in = open(Tiler.RAW_RELATIONS_FILENAME);
		while (!in.isEof()) {
			ids.add(new OsmRelation().readFromStream(in).getId());
		}
		in.close();
		return ids.toString();
	}

	private Tile[] tiles() {
		InStream in = open(TileManager.FILENAME);
		TileManager tileManager = new TileManager().readFromStream(in);
		in.close();
		return tileManager.getTiles();
	}

	/** The distinct ids of the tiled nodes. */
	private String nodes() {
		// A TreeSet sorts the ids and drops duplicates, since a node inside a neighbour tile's
		// buffer is written to more than one tile file.
		TreeSet<Long> ids = new TreeSet<Long>();
		for (Tile tile : tiles()) {
			// Only the file name is used, because open resolves it against workDir again.
			InStream in = open(tile.getNodesFile(workDir).getName());
			while (!in.isEof()) {
				Node node = new Node().readFromStream(in);
				ids.add(node.getId());
			}
			in.close();
		}
		return ids.toString();
	}

	@Test
	public void preFilterKeepsRoutableWaysAndTheirNodes() throws Exception {
		tile();
		// building 103 and the one-node footway 105 are dropped, 101 (oneway=-1) is reversed,
		// 102 (oneway=reversible) is of unknown direction: 1 km/h
		assertEquals("[100: 1 2 3 70, 101: 5 4 3 20 >, 102: 3 6 1 >, 104: 10 11 120 >]", ways());
		// restriction 201 lacks its via node, the multipolygon has no rule
		assertEquals("[200]", relations());
		assertEquals("[1, 2, 3, 4, 5, 6, 10, 11]", nodes());
		// nodes 10 and 11 (latitude 50.1) also lie within the buffer of the tile south of theirs
		assertEquals(3, tiles().length);
	}

	@Test
	public void withoutPreFilterEverythingIsKept() throws Exception {
		// Without the pre-filter, building 103 is kept but marked invalid, the relations 201 and
		// 202 remain, and nodes 7 to 9 are tiled.
		tile("disablePreFilter=true", "tileSize=x");
		assertEquals("[100: 1 2 3 70, 101: 5 4 3 20 >, 102: 3 6 1 >, 103: 6 7 8 6 0 x, 104: 10 11 120 >]", ways());
		assertEquals("[200, 201, 202]", relations());
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11]", nodes());
		assertEquals(1, tiles().length);
	}

	@Test
	public void quadTilesParserClosesNodesBeforeWays() throws Exception {
		QuadTiles quadTiles = new QuadTiles();
		// A root tile of kind BOTH with two FULL children at bottom left and bottom right gives
		// the two tiles side by side.
		QuadTiles.Tile root = quadTiles.createTile(QuadTiles.TILE_KIND_BOTH, 142, 193);
		root.createTile(QuadTiles.TILE_KIND_FULL, QuadTiles.BOTTOM_LEFT);
		root.createTile(QuadTiles.TILE_KIND_FULL, QuadTiles.BOTTOM_RIGHT);
		Config config = new Config(new String[] {"workDir=" + tmp.getRoot()});
		// The parser reads this QuadTiles bean from the config; the input stream passed to open
		// below is null.
		config.putBean(QuadTilesParser.BEAN_QUADTILES_DEFAULT, new VarBean(quadTiles));
		final StringBuilder calls = new StringBuilder();
		// Each overridden callback appends one character before delegating, so the string records
		// the order in which the parser calls the tiler.
		Tiler tiler = new Tiler() {
			@Override
			public void onNode(long id, double lat, double lon) {
				calls.append('n');
				super.onNode(id, lat, lon);
			}

			@Override
			public void closeNodeProcessing() {
				calls.append('|');
				super.closeNodeProcessing();
			}

			@Override
			public void onWay(long id) {
				calls.append('w');
				super.onWay(id);
			}
		};
		tiler.open(config);
		QuadTilesParser parser = new QuadTilesParser();
		parser.open(null, tiler, config);
		parser.parse();
		parser.close();
		tiler.close();
		config.close();
		// two tiles side by side: their nodes, then the close, then the way between them
		assertEquals("nn|w", calls.toString());
	}
}
