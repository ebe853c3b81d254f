/*
 * Builds a graph from a small inline OSM town with cmd=tjgp and four post-processors: street
 * names, boundaries, POIs read back from the tile file, and multi-level edges. The graph is opened
 * once in setup and shared. Most tests read one extension of it and check names, containment or
 * levels. One test reruns only post-processing with cmd=p on the same prefix: it rereads POIs
 * through a bean the first run wrote and rewrites the ids of an OSM copy. The last test sends
 * geocode requests to GeoHandler with and without the needed extensions.
 */
package de.cm.osm2po.postp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.model.MultiPolygon;
import de.cm.osm2po.primitives.VarByteArray;
import de.cm.osm2po.routing.BndExtension;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.MlgExtension;
import de.cm.osm2po.routing.PoiExtension;
import de.cm.osm2po.routing.SndExtension;
import de.cm.osm2po.service.ajax.GeoHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the post-processors through cmd=p on a small town: Main Street 1-2-3-4 with the dead end
 * 2-5, the closed Ring Road 6-7-8-9 (the boundary of Testtown) and the fuel station 10, which no
 * way uses.
 */
public class PostProcessorTest {

	/**
	 * Ring Road spans 52.501 to 52.509 and 13.401 to 13.419; the fuel station at 52.506/13.41 lies
	 * inside it, while Main Street's end nodes 1 and 4 lie outside in longitude.
	 */
	private static final String OSM = "<osm version='0.6'>" + node(1, 52.505, 13.395) + node(2, 52.505, 13.405)
			+ node(3, 52.505, 13.415) + node(4, 52.505, 13.425) + node(5, 52.507, 13.405)
			+ node(6, 52.501, 13.401) + node(7, 52.501, 13.419) + node(8, 52.509, 13.419)
			+ node(9, 52.509, 13.401)
			+ "<node id='10' lat='52.506' lon='13.41'><tag k='amenity' v='fuel'/><tag k='name' v='Fuel One'/></node>"
			+ way(11, "Main Street", 1, 2, 3, 4) + way(12, "Dead End", 2, 5) + way(13, "Ring Road", 6, 7, 8, 9, 6)
			+ "<relation id='20'><member type='way' ref='13' role='outer'/><tag k='type' v='boundary'/>"
			+ "<tag k='boundary' v='administrative'/><tag k='admin_level' v='8'/><tag k='name' v='Testtown'/>"
			+ "</relation></osm>";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File dir;
	private static File graphFile;
	private static Graph graph;

	/**
	 * Attributes use single quotes, which the inline XML parses, and coordinates print through
	 * Double's string form, such as 13.41.
	 */
	private static String node(int id, double lat, double lon) {
		return "<node id='" + id + "' lat='" + lat + "' lon='" + lon + "'/>";
	}

	/**
	 * Every way is tagged highway=residential so conversion keeps it as routable edges.
	 */
	private static String way(int id, String name, int... refs) {
		String s = "<way id='" + id + "'>";
		for (int ref : refs) {
			s += "<nd ref='" + ref + "'/>";
		}
		return s + "<tag k='highway' v='residential'/><tag k='name' v='" + name + "'/></way>";
	}

	@BeforeClass
	public static void buildAndPostProcess() throws Exception {
		dir = tmp.getRoot();
		File osm = new File(dir, "t.osm");
		Files.write(osm.toPath(), OSM.getBytes("UTF-8"));
		// c completes a key such as postp.1.class= with the package of PostProcessor, so only a
		// simple class name follows it.
		String p = "postp.", c = ".class=" + PostProcessor.class.getPackage().getName() + ".";
		// a single tile keeps all nodes, the POI among them, in tn_0.2po
		Main.main(new String[] { "prefix=t", "workDir=" + dir, "cmd=tjgp", "tileSize=x", "disablePreFilter=true",
				p + 1 + c + "SndExtensionBuilder", p + 2 + c + "BndExtensionBuilder",
				p + 3 + c + "PoiExtensionBuilder2po", p + "3.extensionId=1", p + "3.keep=true",
				p + "3.file=" + new File(dir, "tn_0.2po"),
				p + 4 + c + "MlgExtensionBuilder", p + "4.maxLevel=2,0.02", osm.getPath() });
		// The graph file name follows from the prefix t, so the rerun in a later test writes to
		// the same file.
		graphFile = new File(dir, "t_2po.gph");
		graph = new Graph(graphFile, null, 0x80, true, null);
	}

	@AfterClass
	public static void close() {
		graph.close();
	}

	@Test
	public void sndFindsStreetByName() {
		// The search text "main" reaches Main Street through the street-name extension at id 10.
		int[] edgeIdxs = ((SndExtension) graph.getExtension((byte) 10, (byte) -128)).findByName("main", false);
		assertEquals(2, edgeIdxs.length); // 1-2 and 2-4, 3 is no junction
		for (int edgeIdx : edgeIdxs) {
			assertEquals("Main Street", graph.lookupEdgeName(edgeIdx).toString());
		}
	}

	@Test
	public void bndFindsBoundaryContainingPoint() {
		BndExtension bex = (BndExtension) graph.getExtension((byte) 0, (byte) -127);
		MultiPolygon[] in = bex.findByCoordinate(52.505, 13.41);
		assertEquals(1, in.length);
		assertEquals("Testtown", in[0].getName().toString());
		assertEquals(-56, in[0].getClazz());
		// 52.515 is north of the ring's top edge at 52.509, so no boundary contains it.
		assertEquals(0, bex.findByCoordinate(52.515, 13.41).length);
	}

	@Test
	public void poiFoundNearPointAndByName() {
		PoiExtension pex = (PoiExtension) graph.getExtension((byte) 1, (byte) -127);
		// The query point is slightly off node 10, so the match comes from a nearest search rather
		// than an exact hit.
		assertEquals("Fuel One", pex.findByCoordinate(52.5061, 13.4101).getName().toString());
		int[] ids = pex.findByName("fuel", false);
		assertEquals(1, ids.length);
		assertEquals(1, pex.findByIndex(ids[0]).getClazz());
	}

	@Test
	public void mlgLiftsThroughRoadButNotDeadEnd() {
		MlgExtension mlx = (MlgExtension) graph.getExtension((byte) 0, (byte) -128);
		// maxLevel=2,0.02 given to processor 4 yields two levels.
		assertEquals(2, mlx.getNumberOfLevels());
		byte[] levels = mlx.getBytes();
		// One level byte per edge id, including the first and last index that the loop below
		// skips.
		assertEquals(graph.getEdgeIds().length, levels.length);
		// Edges named neither Main Street nor Dead End are compared with their own level, so only
		// those two streets are pinned.
		for (int edgeIdx = 1; edgeIdx < levels.length - 1; edgeIdx++) {
			String name = graph.lookupEdgeName(edgeIdx).toString();
			// Main Street leads from cell to cell on both levels, the dead end joins no two exits
			assertEquals(name, "Main Street".equals(name) ? 2 : "Dead End".equals(name) ? 0 : levels[edgeIdx],
					levels[edgeIdx]);
		}
		// the debug view reads the same levels as a plain byte array
		assertArrayEquals(levels, ((VarByteArray) graph.getExtension((byte) 0, (byte) -128)).getBytes());
	}

	@Test
	public void secondRunKeepsExtensionsAndRereadsAndRewrites() throws Exception {
		File ids = new File(dir, "ids.osm");
		String osm = OSM.replace("Fuel One", "Fuel &amp; &lt;One&gt;");
		Files.write(ids.toPath(), osm.getBytes("UTF-8"));
		// The length is taken before the rerun so the run can be shown not to grow the graph file.
		long length = graphFile.length();
		String p = "postp.", c = ".class=" + PostProcessor.class.getPackage().getName() + ".";
		// loadbean.poi loads the bean written by the first run for POI extension 1 and names it
		// poi, which the join filter links to. Processor 5 writes t_poi.osm, and processor 6
		// rewrites ids.osm in place after saving it as ids.osm.bak.
		Main.main(new String[] { "prefix=t", "workDir=" + dir, "cmd=p", "loadbean.poi=" + dir + "/t_2po_geo_1.bean",
				p + 1 + c + "SndExtensionBuilder", p + 4 + c + "MlgExtensionBuilder",
				p + 5 + c + "JoinRereader", p + "5.joinFilter.class=de.cm.osm2po.converter.joiner.PoiJoinFilter",
				p + "5.joinFilter.link.bean=poi", p + 6 + c + "OsmIdsRewriter", p + "6.file=" + ids });
		// The rerun rebuilds extensions 1 and 4, which the first run already built with the same
		// settings, and the file keeps its old length.
		assertEquals(length, graphFile.length());
		assertTrue(new String(Files.readAllBytes(new File(dir, "t_poi.osm").toPath()), "UTF-8").contains("ispoi"));
		assertEquals(osm, new String(Files.readAllBytes(new File(ids + ".bak").toPath()), "UTF-8"));
		String rewritten = new String(Files.readAllBytes(ids.toPath()), "UTF-8");
		// The check samples one renumbered way id and one node ref, and requires the escaped name
		// to stay escaped exactly as read.
		assertTrue(rewritten, rewritten.contains("<way id='-3'>") && rewritten.contains("<nd ref='-9'/>")
				&& rewritten.contains("v='Fuel &amp; &lt;One&gt;'"));
	}

	@Test
	public void serviceAnswersFgbcOnlyWithExtension() throws Exception {
		// A Config with only prefix and workDir, so the handler uses its default boundary
		// extension id.
		Config config = new Config("prefix=t", "workDir=" + dir);
		Properties request = new Properties();
		request.setProperty("geocode", "52.505,13.41");
		String json = new String(new GeoHandler().handle("fgbc", config, graph, request, null, null), "UTF-8");
		assertTrue(json, json.contains("\"name\":\"Testtown\"") && json.contains("\"osmid\":20"));
		// Opened with 0 instead of 0x80, this graph lacks BndExtension, and the handler answers
		// with a text starting with # in place of JSON.
		Graph plain = new Graph(graphFile, null, 0, true, null);
		assertEquals("#Graph does not contain BndExtension",
				new String(new GeoHandler().handle("fgbc", config, plain, request, null, null), "UTF-8"));
		plain.close();
		config.close();
		// a street search in named bounds, on a graph without the configured bounds extension
		config = new Config("prefix=t", "workDir=" + dir, "service.ajax.bndExtensionId=5");
		request.setProperty("geocode", "~main,Testtown");
		assertEquals("#Nothing found", new String(new GeoHandler().handle("fg", config, graph, request, null, null), "UTF-8"));
		config.close();
	}

}
