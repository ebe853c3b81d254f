/*
 * Tests routing on a graph converted from the bundled graph.osm, built once into a class-wide
 * temporary folder by running the converter's main entry point. The five vertex ids are found by
 * nearest-vertex lookup, and each test then routes or inspects the shared graph through small
 * helpers: build runs a conversion, route runs a fresh DefaultRouter, and names turns a path into
 * comma-joined street names. buildWithExtensions keeps its output directory in a static field, so
 * the extended build runs at most once for the tests that need it. The shared graph is closed
 * after all tests.
 */
package de.cm.osm2po.routing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.cm.osm2po.Main;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

/**
 * Builds graph.osm with cmd=tjg and routes on it. Vertices (west to east, south row below):
 * A(1) -Short Street- B(2) -Short Street- C(3), A -Fast Road (primary, over a northern bend)- C,
 * B -Side Street- D(5) -South Street- E(6), One Way from C to E; no_straight_on from A-B to B-C.
 */
public class GraphTest {

	/**
	 * As a class rule the folder exists before buildGraph runs and is deleted after closeGraph, so
	 * every build of this class writes below one root.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Graph graph;
	/**
	 * Set once in buildGraph; the first test checks that they are five distinct ids, which the
	 * other assertions rely on.
	 */
	private static int a, b, c, d, e;

	@BeforeClass
	public static void buildGraph() throws Exception {
		graph = new Graph(build("demo"), null, 0xff, false, null);
		// The coordinates lie near, not exactly on, the nodes, so each lookup must snap to the
		// nearest vertex.
		a = graph.findClosestVertexId(52.5001f, 13.4002f);
		b = graph.findClosestVertexId(52.4999f, 13.4301f);
		c = graph.findClosestVertexId(52.5f, 13.46f);
		d = graph.findClosestVertexId(52.49f, 13.43f);
		e = graph.findClosestVertexId(52.49f, 13.46f);
	}

	@AfterClass
	public static void closeGraph() {
		graph.close();
	}

	/**
	 * Runs the converter with prefix, a work folder named after the prefix, cmd=tjg and the OSM
	 * path, then the extra arguments, and returns the graph file prefix_2po.gph after asserting it
	 * is one.
	 */
	private static File build(String prefix, String... args) throws Exception {
		File osm = new File(GraphTest.class.getResource("graph.osm").toURI());
		File workDir = new File(tmp.getRoot(), prefix);
		String[] all = { "prefix=" + prefix, "workDir=" + workDir, "cmd=tjg", osm.getPath() };
		// With two extra arguments the array grows from 4 to 6 slots, and arraycopy writes them at
		// index 4 and 5, after the fixed ones.
		all = Arrays.copyOf(all, all.length + args.length);
		System.arraycopy(args, 0, all, all.length - args.length, args.length);
		Main.main(all);
		File graphFile = new File(workDir, prefix + "_2po.gph");
		assertTrue(Graph.isGraphFile(graphFile));
		return graphFile;
	}

	/**
	 * Each param becomes a property set to "true", such as findShortestPath; the result is the
	 * edge indexes of the path, or null when none is found within maxCost.
	 */
	private static int[] route(int from, int to, float maxCost, String... params) {
		Properties props = new Properties();
		for (String param : params) {
			props.setProperty(param, "true");
		}
		DefaultRouter router = new DefaultRouter();
		router.reset();
		return router.findPath(graph, from, to, maxCost, props);
	}

	private static String names(int[] path) {
		StringBuilder sb = new StringBuilder();
		// The comma goes before every name but the first, since the builder is still empty for the
		// first edge.
		for (int edgeIdx : path) {
			sb.append(sb.length() > 0 ? "," : "").append(graph.lookupEdgeName(edgeIdx));
		}
		return sb.toString();
	}

	@Test
	public void tjgGivesFastestAndShortestPath() {
		// A set of five ids has size 5 only if no two coordinates snapped to the same vertex.
		assertEquals(5, new HashSet<Integer>(Arrays.asList(a, b, c, d, e)).size());
		int[] fastest = route(a, c, Float.MAX_VALUE);
		assertEquals("Fast Road", names(fastest));
		int edgeIdx = fastest[0];
		assertEquals(a, graph.getEdgeSourceIds()[edgeIdx]);
		assertEquals(c, graph.getEdgeTargetIds()[edgeIdx]);
		assertEquals(3, graph.lookupGeometry(edgeIdx).getSize()); // the bend is no vertex
		assertEquals(6.0, graph.getEdgeCostsKm()[edgeIdx], 0.1);
		// Hours equal km at 70 km/h: 6 / 70 is about 0.0857 h, checked within 0.002.
		assertEquals(6.0 / 70, graph.getEdgeCostsH()[edgeIdx], 0.002);
		assertEquals(15, graph.getEdgeFlags()[edgeIdx] & 0xff); // primary
		assertEquals(1, (graph.getEdgeFlags()[edgeIdx] >>> 16) & 1); // car

		assertEquals("Fast Road", names(route(c, a, Float.MAX_VALUE)));
		// In this direction the turn from A-B to B-C is not taken, so the shortest path may use
		// both Short Street edges.
		int[] shortest = route(c, a, Float.MAX_VALUE, "findShortestPath");
		assertEquals("Short Street,Short Street", names(shortest));
		// The order of the path is checked too: the first edge ends at B, the second at A.
		assertEquals(b, graph.getEdgeTargetIds()[shortest[0]]);
		assertEquals(a, graph.getEdgeTargetIds()[shortest[1]]);

		FuzzyRouter fuzzy = new FuzzyRouter();
		fuzzy.reset();
		int[] path = fuzzy.findPath(graph, a, c, Float.MAX_VALUE, null);
		assertEquals("Fast Road", names(path));
	}

	@Test
	public void oneWaysRestrictionsAndMaxCost() {
		// no_straight_on at B sends the shortest path from A to C over the Fast Road
		assertEquals("Fast Road", names(route(a, c, Float.MAX_VALUE, "findShortestPath")));
		// With restrictions ignored the two Short Street edges are shortest again, which shows the
		// turn restriction, not distance, moved the route above.
		assertEquals("Short Street,Short Street",
				names(route(a, c, Float.MAX_VALUE, "findShortestPath", "ignoreRestrictions")));

		// The One Way runs from C to E, so from E the route goes E-D-B-C instead.
		assertEquals("South Street,Side Street,Short Street", names(route(e, c, Float.MAX_VALUE)));
		int[] wrongWay = route(e, c, Float.MAX_VALUE, "ignoreOneWays");
		assertEquals("One Way", names(wrongWay));
		// The edge id, not the index, carries the one-way and reverse flags of the wrong-way edge
		// that was taken.
		int id = graph.getEdgeIds()[wrongWay[0]];
		assertTrue(Graph.isOneWay(id) && Graph.isReverse(id));

		// The Fast Road costs about 0.0857 h, so a limit of 0.08 finds no path and returns null,
		// while 0.09 suffices.
		assertNull(route(a, c, 0.08f));
		assertEquals("Fast Road", names(route(a, c, 0.09f)));
	}

	private static File fmDir;

	/** The graph with Snd, Bnd and Poi extensions, whose files are kept; each node is a POI. */
	private static File buildWithExtensions() throws Exception {
		// With these prefixes, p + 1 + c + "SndExtensionBuilder" reads
		// postp.1.class=de.cm.osm2po.postp.SndExtensionBuilder; the local c hides the vertex field
		// c in this method.
		String p = "postp.", c = ".class=de.cm.osm2po.postp.";
		if (null == fmDir) {
			// Three postprocessors numbered 1 to 3, each with keep=true; the third gets
			// extensionId 1 and an output file under fm. getParentFile gives the work folder of
			// the build.
			fmDir = build("fm", "cmd=tjgp", "tileSize=x", p + 1 + c + "SndExtensionBuilder", p + "1.keep=true",
					p + 2 + c + "BndExtensionBuilder", p + "2.keep=true", p + 3 + c + "PoiExtensionBuilder2po",
					p + "3.extensionId=1", p + "3.keep=true", p + "3.file=" + new File(tmp.getRoot(), "fm/tn_0.2po"))
					.getParentFile();
		}
		return fmDir;
	}

	@Test
	public void poiFoundByIndexKnowsItsIndex() throws Exception {
		// The extension is looked up by the pair of bytes 1 and -127; findByIndex(3) must return
		// the POI whose own index is 3.
		Graph extended = new Graph(new File(buildWithExtensions(), "fm_2po.gph"), null, 0x80, true, null);
		assertEquals(3, ((PoiExtension) extended.getExtension((byte) 1, (byte) -127)).findByIndex(3).getIndex());
		extended.close();
	}

	@Test
	public void fileModeExtensionsReadPastTheirData() throws Exception {
		File dir = buildWithExtensions();
		Properties props = new Properties();
		// Keys are the simple class name plus ".fileMode", one for each of the three extensions
		// below.
		for (String ext : new String[] { "SndExtension", "BndExtension", "PoiExtension" }) {
			props.setProperty(ext + ".fileMode", "true");
		}
		GraphExtension<?>[] exts = { new SndExtension(), new BndExtension(), new PoiExtension() };
		String[] files = { "fm_2po_snd.ext", "fm_2po_geo_0.bean", "fm_2po_geo_1.bean" };
		for (int i = 0; i < exts.length; i++) {
			File file = new File(dir, files[i]);
			InStreamDisk in = new InStreamDisk(file);
			if (i > 0) in.readByte(); // the var type byte of a bean
			// connect comes before readFromStream and disconnect after it; the EOF assertion then
			// shows each extension consumed exactly its file's data.
			exts[i].connect(file, null, props);
			exts[i].readFromStream(in);
			assertTrue(files[i], in.isEof());
			in.close();
			exts[i].disconnect();
		}
	}

	@Test
	public void nearestTargetWithHeuristicFactor() {
		Properties props = new Properties();
		props.setProperty("heuristicFactor", "1");
		// Of the targets B and C, the one returned is B.
		assertEquals(b, new DefaultRouter().traverse(graph, a, new int[] { b, c }, null, Float.MAX_VALUE, props));
	}

	@Test
	public void fuzzyLaterSourceReachesSharedNeighbourCheaper() {
		// B is 2 km from A but 1.1 km from D
		FuzzyRouter fuzzy = new FuzzyRouter();
		assertArrayEquals(new int[] { b }, fuzzy.traverse(graph, new int[] { a, d }, new int[] { b }, 1,
				Float.MAX_VALUE, null));
		assertEquals("Side Street", names(fuzzy.makePath(b)));
	}

	@Test
	public void fuzzySourceNextToEarlierSourceStartsItself() {
		FuzzyRouter fuzzy = new FuzzyRouter();
		// D is reached only over Side Street, so its path starts at B itself and does not lead
		// from A through B.
		fuzzy.traverse(graph, new int[] { a, b }, new int[] { d }, 1, Float.MAX_VALUE, null);
		assertEquals("Side Street", names(fuzzy.makePath(d)));
	}

	@Test
	public void findsVerticesAndEdges() throws Exception {
		// The coordinate arrays are indexed by vertex id.
		assertEquals(52.49f, graph.getLats()[e], 1e-6);
		assertEquals(13.46f, graph.getLons()[e], 1e-6);
		assertArrayEquals(new int[] { a }, graph.findClosestVertexIdsSphere(52.5f, 13.4f, 1, 8));
		// Both B and D lie within this search, and the result lists B before D.
		assertArrayEquals(new int[] { b, d }, graph.findClosestVertexIdsSphere(52.499f, 13.43f, 1.5f, 8));

		// E has two outgoing and two incoming edges: to and from D, and to and from C, since the
		// edge against the One Way is kept.
		int[] out = graph.findOutgoingEdges(e);
		int[] in = graph.findIncomingEdges(e);
		assertEquals(2, out.length);
		assertEquals(2, in.length);
		int[] targets = new int[2];
		int[] sources = new int[2];
		for (int i = 0; i < 2; i++) {
			assertEquals(e, graph.getEdgeSourceIds()[out[i]]);
			assertEquals(e, graph.getEdgeTargetIds()[in[i]]);
			targets[i] = graph.getEdgeTargetIds()[out[i]];
			sources[i] = graph.getEdgeSourceIds()[in[i]];
		}
		// Sorted because the order of the found edges is not asserted; cd is sorted the same way.
		Arrays.sort(targets);
		Arrays.sort(sources);
		int[] cd = { Math.min(c, d), Math.max(c, d) };
		assertArrayEquals(cd, targets); // the wrong way to C stays
		assertArrayEquals(cd, sources);
		assertTrue(graph.containsWrongWays());
		// The point lies north of B, nearest to the Fast Road's bend.
		assertEquals("Fast Road", names(new int[] { graph.findCloseEdges(52.52f, 13.431f, 1)[0] }));

		// A second build in its own folder nww; with wrong ways excluded, E keeps only its
		// outgoing edge to D.
		Graph noWrongWays = new Graph(build("nww", "graph.build.excludeWrongWays=true"), null, 1, false, null);
		assertFalse(noWrongWays.containsWrongWays());
		int ne = noWrongWays.findClosestVertexId(52.49f, 13.46f);
		assertEquals(1, noWrongWays.findOutgoingEdges(ne).length);
		noWrongWays.close();
	}

	@Test
	public void addsAndReadsExtensions() throws Exception {
		File graphFile = build("ext");
		// First overload: a VarString value stored under the bytes 3 and -128.
		GraphBuilder.addExtension(graphFile, (byte) 3, (byte) -128, new VarString("three"));
		File bytes = tmp.newFile(); // a Var type byte and the data, as the extension builders write
		OutStreamDisk out = new OutStreamDisk(bytes);
		out.writeByte(VarTypeDesk.typeIdOf(VarString.class));
		new VarString("four").writeToStream(out);
		out.close();
		InStreamDisk in = new InStreamDisk(bytes);
		// in.readByte() runs before the call and consumes the type byte, so the stream stands at
		// the data, whose length is the file size minus that one byte.
		GraphBuilder.addExtension(graphFile, in.readByte(), (byte) 4, (byte) -127, bytes.length() - 1, in);
		in.close();

		assertTrue(new GraphHeader(graphFile).isExtensionExist((byte) 4, (byte) -127));
		// Only the pair (4, -127) was added; the second byte alone tells these two apart.
		assertFalse(new GraphHeader(graphFile).isExtensionExist((byte) 4, (byte) -128));
		Graph extended = new Graph(graphFile, null, 0x80, false, null);
		assertEquals(new VarString("three"), extended.getExtension((byte) 3, (byte) -128));
		assertEquals(new VarString("four"), extended.getExtension((byte) 4, (byte) -127));
		// Neither call added the pair (3, -127), so it yields null.
		assertNull(extended.getExtension((byte) 3, (byte) -127));
		extended.close();
	}
}
