/*
 * Checks each join filter against one shared data set, built once by tileAndWriteBeans. That setup
 * writes a small OSM file and tiles it with cmd=t. It then writes three POIs and runs the POI
 * post-processor, which keeps them as a bean file, and writes a one-level QuadTiles tree in three
 * stored forms. Each test calls join, which runs only cmd=j with its filter settings over the same
 * tiles. join then reads the joined ways back through JoinedWaysIterator and returns their ids as
 * a list string.
 */
package de.cm.osm2po.converter.joiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.QuadPix;
import de.cm.osm2po.model.QuadTiles;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.postp.PoiExtensionBuilder2po;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JoinFiltersTest {

	/**
	 * J prefixes every join-filter setting key, and P is the package of the filter classes, so J +
	 * "class=" + P + "ClazzJoinFilter" makes one full class-name setting.
	 */
	private static final String J = "joinFilter.";
	private static final String P = "de.cm.osm2po.converter.joiner.";

	// 101 motorway (11, car), 102 primary (15), 103 residential (42), 104 footway (81, foot),
	// 105 cycleway (71, bike), 106 track (61), 107 residential far away
	private static final String OSM = "<osm version=\"0.6\">"
			+ "<node id=\"1\" lat=\"50.0\" lon=\"8.0\"/><node id=\"2\" lat=\"50.0\" lon=\"8.01\"/>"
			+ "<node id=\"3\" lat=\"50.0\" lon=\"8.02\"/><node id=\"4\" lat=\"50.0\" lon=\"8.03\"/>"
			+ "<node id=\"5\" lat=\"50.0\" lon=\"8.04\"/><node id=\"6\" lat=\"50.0\" lon=\"8.05\"/>"
			+ "<node id=\"7\" lat=\"50.05\" lon=\"8.05\"/><node id=\"8\" lat=\"50.3\" lon=\"8.6\"/>"
			+ "<node id=\"9\" lat=\"50.3\" lon=\"8.61\"/>" + way(101, 1, "motorway") + way(102, 2, "primary")
			+ way(103, 3, "residential") + way(104, 4, "footway") + way(105, 5, "cycleway")
			+ way(106, 6, "track") + way(107, 8, "residential") + "</osm>";

	/**
	 * A class rule, so the folder outlives every test and the static setup can write into it
	 * before the first one.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * dir is the folder root, and workDir is the ready-made setting passed to every Main and
	 * Config call, pointing at its demo subfolder.
	 */
	private static String dir;
	private static String workDir;

	/**
	 * Builds a way from node from to node from + 1, so way(107, 8, "residential") links nodes 8
	 * and 9, the far-away pair.
	 */
	private static String way(int id, int from, String highway) {
		return "<way id=\"" + id + "\"><nd ref=\"" + from + "\"/><nd ref=\"" + (from + 1) + "\"/>"
				+ "<tag k=\"highway\" v=\"" + highway + "\"/></way>";
	}

	/** Tiles the data once and writes the beans: QuadTiles and the POI extension built from nodes. */
	@BeforeClass
	public static void tileAndWriteBeans() throws Exception {
		dir = tmp.getRoot().getPath();
		workDir = "workDir=" + dir + "/demo";
		File osm = new File(dir, "demo.osm");
		Files.write(osm.toPath(), OSM.getBytes("UTF-8"));
		// Tiles into workDir, and every later join reads these tiles.
		Main.main(new String[] {"prefix=demo", workDir, "cmd=t", osm.getPath()});

		// The stream holds one type-id byte and then the bare nodes, the same layout the QuadPix
		// test reads back from qpixnodes.2po.
		OutStream os = new OutStreamDisk(new File(dir, "pois.2po"));
		os.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
		poi(os, 901, 50.0005, 8.02, "Fuel A"); // 56 m from node 3
		poi(os, 902, 50.0501, 8.0505, "Park B"); // at node 7
		poi(os, 903, 50.03, 8.3, "Lonely C"); // near no way node
		os.close();
		// cmd=p runs PoiExtensionBuilder2po on the POI file and keeps the result at pois.bean,
		// which the proximity, POI and fork tests load under the name pois.
		Main.main(new String[] {"prefix=demo", workDir, "cmd=p",
				"postp.1.class=" + PoiExtensionBuilder2po.class.getName(), "postp.1.isolate=true",
				"postp.1.file=" + dir + "/pois.2po", "postp.1.keep.to=" + dir + "/pois.bean"});

		// cell lat 50..51, lon 8..9: its bottom-left quarter is FULL, the others EMPTY
		QuadTiles qt = new QuadTiles();
		// The last test finds its FULL quarter again with findTile(140, 188, BOTTOM_LEFT).
		QuadTiles.Tile root = qt.createTile(QuadTiles.TILE_KIND_BOTH, 140, 188);
		for (byte quad = 0; quad < 4; quad++) {
			root.createTile(0 == quad ? QuadTiles.TILE_KIND_FULL : QuadTiles.TILE_KIND_EMPTY, quad);
		}
		// The tree is stored three ways: wrapped in a VarBean, as the bare QuadTiles stream, and
		// as a QuadPix rasterised at the tree's deepest level.
		write("qt.bean", new VarBean(qt));
		write("qt.raw", qt);
		write("qpix.bean", new VarBean(new QuadPix().create(qt, qt.getMaxLevel())));
	}

	/**
	 * Writes one named node right after the type byte, with no type byte of its own.
	 */
	private static void poi(OutStream os, long id, double lat, double lon, String name) {
		OsmNode poi = new OsmNode(lat, lon);
		poi.setId(id);
		poi.setName(new VarString(name));
		poi.writeToStream(os);
	}

	private static void write(String name, Var<?> var) {
		OutStream os = new OutStreamDisk(new File(dir, name));
		var.writeToStream(os);
		os.close();
	}

	/** Joins with the given settings and returns the ids of the ways in the joined-way files. */
	private static String join(String... settings) throws Exception {
		List<String> args = new ArrayList<>(List.of("prefix=demo", workDir, "cmd=j"));
		args.addAll(List.of(settings));
		Main.main(args.toArray(new String[0]));
		// A fresh Config on the same prefix and workDir finds the joined-way files, and it is
		// closed once they are read.
		Config config = new Config("prefix=demo", workDir);
		List<Long> ids = new ArrayList<>();
		for (Way way : new JoinedWaysIterator(config)) {
			ids.add(way.getId());
		}
		config.close();
		return ids.toString();
	}

	@Test
	public void clazzFilterKeepsListedClazzesSharingAFlag() throws Exception {
		// Clazzes 11-15 and 42 take the motorway (11), the primary (15) and both residentials (42,
		// ways 103 and 107), while footway 81, cycleway 71 and track 61 fall outside.
		assertEquals("[101, 102, 103, 107]",
				join(J + "class=" + P + "ClazzJoinFilter", J + "clazzes=11-15,42", J + "flags=1"));
	}

	@Test
	public void quadPixFilterKeepsAllWaysAndCollectsTheNodesOfFullPixels() throws Exception {
		// Every way is kept, but only ways 101-103 both lie in the 11-43 range and have their
		// nodes in the FULL quarter; way 107's nodes sit at 50.3, 8.6, which the last test shows
		// is EMPTY.
		assertEquals("[101, 102, 103, 104, 105, 106, 107]", join(J + "class=" + P + "QuadPixJoinFilter",
				"loadbean.qt=" + dir + "/qt.bean", J + "link.bean=qt", J + "clazzes=11-43"));
		InStream in = new InStreamDisk(new File(dir, "demo/qpixnodes.2po"));
		assertEquals(VarTypeDesk.typeIdOf(OsmNode.class), in.readByte());
		List<Long> ids = new ArrayList<>();
		while (!in.isEof()) {
			ids.add(new OsmNode().readFromStream(in).getId());
		}
		in.close();
		// Nodes 2 and 3 appear twice because each way writes its own ends: 1-2, 2-3, 3-4.
		assertEquals("[1, 2, 2, 3, 3, 4]", ids.toString());
	}

	@Test
	public void proximityFilterDropsMatchingWaysFarFromEveryPoi() throws Exception {
		// Of the ways in range 11-43, 101 ends at node 2, one step west of Fuel A, and 107 is far
		// off, so both go; 104-106 lie outside the range and pass untouched.
		assertEquals("[102, 103, 104, 105, 106]", join(J + "class=" + P + "ProximityJoinFilter",
				"loadbean.pois=" + dir + "/pois.bean", J + "proxi.bean=pois", J + "proxi.dist=0.5",
				J + "clazzes=11-43"));
	}

	@Test
	public void poiFilterKeepsAllWaysAndLinksEachReachedPoiToItsNearestNode() throws Exception {
		assertEquals("[101, 102, 103, 104, 105, 106, 107]", join(J + "class=" + P + "PoiJoinFilter",
				"loadbean.pois=" + dir + "/pois.bean", J + "link.bean=pois", J + "link.tag=source/poi",
				J + "clazzes=11-43"));
		String xml = new String(Files.readAllBytes(new File(dir, "demo/demo_poi.osm").toPath()), "UTF-8");
		// Exactly one link way: Park B sits at node 7, whose only way 106 (clazz 61) is outside
		// 11-43, and Lonely C is near no way node.
		assertEquals(1, xml.split("<way ").length - 1);
		// The link runs from the way node 3 to the POI's own id 901 and carries the POI name and
		// the source/poi tag.
		assertTrue(xml, xml.contains("<nd ref=\"3\"/>\n    <nd ref=\"901\"/>"));
		assertTrue(xml, xml.contains("<tag k=\"name\" v=\"Fuel A\"/>\n    <tag k=\"source\" v=\"poi\"/>"));
	}

	@Test
	public void forkKeepsWaysEveryProngAccepts() throws Exception {
		// A way is kept only if both prongs, each with its own prefixed settings, accept it, which
		// leaves the two car ways next to Fuel A.
		assertEquals("[102, 103]", join(J + "class=" + P + "ForkJoinFilter", J + "fork=cars, near",
				J + "loadbean.pois=" + dir + "/pois.bean", "cars." + J + "class=" + P + "ClazzJoinFilter",
				"cars." + J + "flags=1", "cars." + J + "shortEval=true",
				"near." + J + "class=" + P + "ProximityJoinFilter", "near." + J + "proxi.bean=pois",
				"near." + J + "proxi.dist=0.5"));
	}

	@Test
	public void beansLoadByNameWithOrWithoutTypeInTheKey() throws Exception {
		// qpix.bean was written inside a VarBean, while qt.raw is the bare QuadTiles stream, and
		// its key adds -34 after the bean name.
		Config config = new Config("loadbean.pix=" + dir + "/qpix.bean", "loadbean.tiles.-34=" + dir + "/qt.raw");
		QuadPix pix = (QuadPix) config.getBean("pix").get();
		QuadTiles qt = (QuadTiles) config.getBean("tiles").get();
		config.close();
		// 50.2, 8.2 lies in the bottom-left quarter and 50.3, 8.6 in the bottom-right one; the max
		// level is 1 because the root has one layer of children.
		assertEquals(QuadTiles.TILE_KIND_FULL, pix.getPixel(50.2, 8.2));
		assertEquals(QuadTiles.TILE_KIND_EMPTY, pix.getPixel(50.3, 8.6));
		assertEquals(QuadTiles.TILE_KIND_FULL, qt.findTile(140, 188, QuadTiles.BOTTOM_LEFT).getKind());
		assertEquals(1, qt.getMaxLevel());
	}
}
