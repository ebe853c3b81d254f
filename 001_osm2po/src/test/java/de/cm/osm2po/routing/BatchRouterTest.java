/*
 * Tests the batch router on a small graph built once from inline OSM with cmd=tjg. batch
 * configures a BatchRouter, runs it with System.out redirected into a buffer, and returns what it
 * printed. The routing test writes a diff file in PostgreSQL's binary COPY format that makes Main
 * Street cost one hour, then routes four CSV rows and compares the street name found in each
 * printed route. The other tests check the errors for a missing batch file and for a diff file
 * that does not exist under the default or a configured name pattern.
 */
package de.cm.osm2po.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.postgresql.PGConnection;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;

/**
 * Vertices A (52.5, 13.40) and B (52.5, 13.42): Main Street runs straight from A to B, Ring Road
 * over a northern bend; Lonely Lane lies apart.
 */
public class BatchRouterTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File dir;

	@BeforeClass
	public static void buildGraph() throws Exception {
		dir = tmp.newFolder("demo");
		// Nodes 1 and 2 are A and B, node 3 is Ring Road's bend to the north, and nodes 4 and 5
		// form Lonely Lane, which shares no node with the other ways.
		File osm = write("demo.osm", "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
				+ "<node id='1' lat='52.50' lon='13.40'/><node id='2' lat='52.50' lon='13.42'/>\n"
				+ "<node id='3' lat='52.51' lon='13.41'/><node id='4' lat='52.48' lon='13.40'/>\n"
				+ "<node id='5' lat='52.48' lon='13.42'/>\n"
				+ "<way id='11'><nd ref='1'/><nd ref='2'/><tag k='highway' v='residential'/>"
				+ "<tag k='name' v='Main Street'/></way>\n"
				+ "<way id='12'><nd ref='1'/><nd ref='3'/><nd ref='2'/><tag k='highway' v='residential'/>"
				+ "<tag k='name' v='Ring Road'/></way>\n"
				+ "<way id='13'><nd ref='4'/><nd ref='5'/><tag k='highway' v='residential'/>"
				+ "<tag k='name' v='Lonely Lane'/></way>\n</osm>\n");
		// cmd=tjg builds demo_2po.gph without post-processing, in the folder the tests later read
		// from.
		Main.main(new String[] { "prefix=demo", "workDir=" + dir, "cmd=tjg", osm.getPath() });
	}

	private static File write(String name, String text) throws Exception {
		File file = new File(dir, name);
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		return file;
	}

	/**
	 * Runs the batch as Main's b step does and returns what it prints.
	 */
	private static String batch(String... args) {
		// The real stdout is kept so the finally block can restore it even when run throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Config config = new Config(args);
		BatchRouter batchRouter = new BatchRouter();
		try {
			System.setOut(new PrintStream(bytes, true));
			batchRouter.init(config);
			try {
				batchRouter.run();
			} finally {
				// close runs before stdout is restored, so anything it prints is still captured.
				batchRouter.close();
			}
		} finally {
			System.setOut(stdout);
			config.close();
		}
		return bytes.toString();
	}

	@Test
	public void routesBatchWithCostOverride() throws Exception {
		Graph graph = new Graph(new File(dir, "demo_2po.gph"), null, 1, true, null);
		// Vertex ids are looked up because the build assigns them; each CSV row uses these ids.
		int a = graph.findClosestVertexId(52.5f, 13.4f);
		int b = graph.findClosestVertexId(52.5f, 13.42f);
		int lonely = graph.findClosestVertexId(52.48f, 13.4f);
		int mainStreet = 0;
		// Picks the Main Street edge leaving A; mainStreet stays 0 if none matches.
		for (int edgeIdx : graph.findOutgoingEdges(a)) {
			if ("Main Street".equals(graph.lookupEdgeName(edgeIdx).toString())) mainStreet = edgeIdx;
		}
		graph.close();

		// diff 3: Main Street from A to B takes an hour, its km stay (null)
		File diffDir = new File(dir, "demo_2po_diff");
		diffDir.mkdirs();
		// A temp table of edge index, km and hours is copied out in binary form straight into
		// demo_0003.gpd, which serves as diff 3.
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
				OutputStream os = new FileOutputStream(new File(diffDir, "demo_0003.gpd"))) {
			conn.createStatement().execute("CREATE TEMP TABLE batch_diff (idx integer, km real, h double precision)");
			PreparedStatement ps = conn.prepareStatement("INSERT INTO batch_diff VALUES (?, NULL, ?)");
			ps.setInt(1, mainStreet);
			ps.setDouble(2, 1);
			ps.executeUpdate();
			conn.unwrap(PGConnection.class).getCopyAPI().copyOut("COPY batch_diff TO STDOUT (FORMAT binary)", os);
			conn.createStatement().execute("DROP TABLE batch_diff");
		}

		// Rows: plain has no diff, override uses diff 3, again has no diff, and lost targets the
		// separate Lonely Lane vertex. The first line starts with #.
		File csv = write("batch.csv", "# label,source,target[,diffId]\nplain," + a + "," + b + "\noverride," + a
				+ "," + b + ",3\nagain," + a + "," + b + "\nlost," + a + "," + lonely + "\n");
		String out = batch("prefix=demo", "workDir=" + dir, "cmd=b", csv.getPath());

		StringBuilder names = new StringBuilder();
		// Each route prints a "# [n]" line and a JSON line; the greedy match takes the last name
		// in that line.
		Matcher m = Pattern.compile("# \\[(\\d+)\\]\n(\\{.*\"name\":\"([^\"]*)\".*\\})\n").matcher(out);
		// The numbers must run 1, 2, 3 with no gap.
		for (int i = 1; m.find(); i++) {
			assertEquals(i, Integer.parseInt(m.group(1)));
			names.append(m.group(3)).append(',');
		}
		// plain takes Main Street, override makes it cost an hour so Ring Road wins, again shows
		// the diff applies only to its own row, and lost prints no matching route.
		assertEquals("Main Street,Ring Road,Main Street,", names.toString());
	}

	@Test
	public void overridePatternWithHyphenAndDot() throws Exception {
		File csv = write("nine.csv", "x,1,2,9\n");
		try {
			// #0000 becomes the diff id 9 padded to four digits, and the hyphen and dot stay
			// literal, giving my-town.v2_0009.gpd, which does not exist.
			batch("prefix=demo", "workDir=" + dir, "cmd=b", "batch.override.pattern=my-town.v2_#0000.gpd", csv.getPath());
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("/my-town.v2_0009.gpd"));
		}
	}

	@Test
	public void missingFilesGiveErrors() throws Exception {
		try {
			// Without a CSV path the router fails before routing.
			batch("prefix=demo", "workDir=" + dir, "cmd=b");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("No Batch File set"));
		}
		File csv = write("nine.csv", "x,1,2,9\n");
		try {
			// Under the default pattern, diff 9 of prefix demo is demo_0009.gpd, which was never
			// written.
			batch("prefix=demo", "workDir=" + dir, "cmd=b", csv.getPath());
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("File not found!"));
			assertTrue(e.getMessage().endsWith("demo_0009.gpd"));
		}
	}
}
