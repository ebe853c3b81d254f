/*
 * Tests the database-driven post-processors end to end against a local PostgreSQL database named
 * test. The class setup creates three tables, fills them with hex WKB geometries and quad-tile
 * rows, runs Main with cmd=tjgp over graph.osm and three configured post-processors, and opens the
 * resulting graph once for all tests. The boundary and POI tests query extensions of that shared
 * graph. The quad-tile test reads the written OSM file, reruns the writer with boundings and
 * builds a second graph from its output. The last test checks that a failing writer leaves no
 * server connection open, and teardown drops the tables.
 */
package de.cm.osm2po.postp;

import static de.cm.osm2po.misc.WkbUtilsTest.box;
import static de.cm.osm2po.misc.WkbUtilsTest.polygon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.model.MultiPolygon;
import de.cm.osm2po.model.QuadTiles;
import de.cm.osm2po.routing.BndExtension;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.PoiExtension;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HexFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database post-processors on tables of the database test, with hex WKB geometries: boundaries
 * (default SQL) and POIs (postp.2.sql) added to the graph of routing/graph.osm, quad tiles as OSM.
 */
public class PostProcessorDbTest {

	/**
	 * P is the prefix of numbered post-processor options; for example postp.2.sql configures
	 * post-processor 2.
	 */
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test", P = "postp.";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * One connection is shared by setup, the inserts, the connection-count poll and teardown, so
	 * it stays open for the whole class.
	 */
	private static Connection con;
	private static Graph graph;

	@BeforeClass
	public static void buildAndPostProcess() throws Exception {
		con = DriverManager.getConnection(URL, "postgres", "");
		// The shared column layout of the two geometry tables; geom holds WKB as hex text, not as
		// a geometry type.
		String geo = " (id bigint, clazz smallint, flags int, name text, geom text)";
		// Dropping before creating lets setup succeed even when tables of the same names already
		// exist.
		con.createStatement().execute("DROP TABLE IF EXISTS multipolygons, nodes, quadtiles; CREATE TABLE multipolygons"
				+ geo + "; CREATE TABLE nodes" + geo + "; CREATE TABLE quadtiles (qid bigint, qlevel int, qkind int, quad int)");
		byte[] isle1 = polygon(ByteOrder.BIG_ENDIAN, box(52.49, 13.39, 52.51, 13.41));
		byte[] isle2 = polygon(ByteOrder.BIG_ENDIAN, box(52.49, 13.45, 52.51, 13.47));
		// A hand-built WKB multipolygon header: byte 0 selects big-endian, then type 6 and a part
		// count of 2, so 1 + 4 + 4 = 9 bytes precede the two polygon bodies.
		ByteBuffer twinIsles = ByteBuffer.allocate(9 + isle1.length + isle2.length).put((byte) 0).putInt(6).putInt(2);
		// Bigtown is a little-endian polygon with an outer box and a hole around 52.5/13.43, so
		// the reader sees both byte orders and an inner ring.
		insert("multipolygons", 1L, 8, 0, "Bigtown|Big", hex(polygon(ByteOrder.LITTLE_ENDIAN,
				box(52.48, 13.38, 52.53, 13.48), box(52.495, 13.425, 52.505, 13.435))));
		insert("multipolygons", 2L, 9, 0, "Twin Isles", hex(twinIsles.put(isle1).put(isle2).array()));
		// Only node 10 has clazz 1, which is the class post-processor 2's SQL selects, so the cafe
		// never reaches the POI extension.
		insert("nodes", 10L, 1, 0, "Fuel One", hex(point(52.5005, 13.4305)));
		insert("nodes", 11L, 2, 0, "Cafe Two", hex(point(52.4905, 13.4595)));
		// root 52/13 (both): bottom left full, bottom right a both leaf, top left split, top right
		// empty; the full root 52/14 beside it
		insert("quadtiles", QuadTiles.calcPath(142, 193), 0, 1, 0);
		// Level 1 gives quads 0 to 3 the kinds 2, 1, 1, 0; the level 2 rows all lie under quad 2,
		// and only their quad 0 gets kind 2.
		for (byte quad = 0; quad < 4; quad++) {
			insert("quadtiles", QuadTiles.calcPath(142, 193, quad), 1, new int[] { 2, 1, 1, 0 }[quad], quad);
			insert("quadtiles", QuadTiles.calcPath(142, 193, (byte) 2, quad), 2, 0 == quad ? 2 : 0, quad);
		}
		insert("quadtiles", QuadTiles.calcPath(142, 194), 0, 2, 0);
		// cmd=tjgp builds t_2po.gph from graph.osm and then post-processes it. Processor 1 adds
		// boundaries with its default SQL, processor 2 adds POIs as extension 1 from its own SQL,
		// and processor 3 writes the quadtiles table to t_quadtiles.osm.
		Main.main(new String[] { "prefix=t", "workDir=" + tmp.getRoot(), "cmd=tjgp", "db.url=" + URL, "db.user=postgres",
				P + "1.class=" + BndExtensionBuilderDb.class.getName(), P + "2.class=" + PoiExtensionBuilderDb.class.getName(),
				P + "2.extensionId=1", P + "2.sql=SELECT id, clazz, flags, name, geom FROM nodes WHERE clazz = 1",
				P + "3.class=" + QuadTilesOsmWriter.class.getName(), P + "3.tables=quadtiles",
				new File(Graph.class.getResource("graph.osm").toURI()).getPath() });
		graph = new Graph(new File(tmp.getRoot(), "t_2po.gph"), null, 0x80, true, null);
	}

	private static void insert(String table, Object... values) throws Exception {
		// One placeholder per value: three values give "(?, ?, ?)". At least one value is
		// required, because repeat throws on a negative count.
		PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " VALUES (?" + ", ?".repeat(values.length - 1) + ")");
		for (int i = 0; i < values.length; i++) {
			// setObject leaves the SQL type to the driver, so long ids, int classes and text all
			// pass through this one helper.
			ps.setObject(i + 1, values[i]);
		}
		ps.executeUpdate();
	}

	private static String hex(byte[] wkb) {
		// Lowercase hex with two digits per byte, the text form stored in the geom columns.
		return HexFormat.of().formatHex(wkb);
	}

	private static byte[] point(double lat, double lon) {
		// WKB point: byte order 1 (little-endian), type 1, then x as longitude before y as
		// latitude, 1 + 4 + 8 + 8 = 21 bytes.
		return ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(1).putDouble(lon).putDouble(lat).array();
	}

	@AfterClass
	public static void close() throws Exception {
		graph.close();
		// The tables are dropped after the graph is closed and before the shared connection goes.
		con.createStatement().execute("DROP TABLE multipolygons, nodes, quadtiles");
		con.close();
	}

	@Test
	public void boundariesWithHoleAndParts() {
		// Boundaries are read from extension 0; POIs sit at extension 1 because of
		// 2.extensionId=1.
		BndExtension bex = (BndExtension) graph.getExtension((byte) 0, (byte) -127);
		MultiPolygon[] in = bex.findByCoordinate(52.52, 13.44);
		assertEquals(1, in.length);
		assertEquals("Bigtown|Big", in[0].getName().toString());
		assertEquals(8, in[0].getClazz());
		assertEquals(0, bex.findByCoordinate(52.5, 13.43).length); // in the hole
		// 13.46 lies inside the second isle (13.45 to 13.47) and inside Bigtown's outer box (13.38
		// to 13.48), so two boundaries contain it.
		assertEquals(2, bex.findByCoordinate(52.5, 13.46).length); // Bigtown and the second isle
		// findByName yields indexes; the first hit for "twin" resolves to the multipolygon whose
		// two isles are its two polygons.
		assertEquals(2, bex.findByIndex(bex.findByName("twin", false)[0]).getPolygons().length);
	}

	@Test
	public void poisOfTheGivenSql() {
		PoiExtension pex = (PoiExtension) graph.getExtension((byte) 1, (byte) -127);
		assertEquals(10, pex.findByCoordinate(52.5, 13.43).getId());
		assertEquals(1, pex.findByName("fuel", false).length);
		// The cafe has clazz 2, which the SQL of post-processor 2 filtered out, so the name search
		// returns null.
		assertNull(pex.findByName("cafe", false));
	}

	@Test
	public void quadTilesAsOsmInsideBoundingsAndConverted() throws Exception {
		String osm = new String(Files.readAllBytes(new File(tmp.getRoot(), "t_quadtiles.osm").toPath()), "UTF-8");
		// Splitting on a marker gives one more piece than there are matches, hence the minus one.
		assertEquals(4, osm.split("<way ").length - 1); // the full and both leaves
		assertEquals(1, osm.split("\"land\"").length - 1);
		assertEquals(12, osm.split("<node ").length - 1); // corners shared
		// Reruns only the writer with prefix b and boundings, so just the tiles inside that box
		// are written.
		Main.main(new String[] { "prefix=b", "workDir=" + tmp.getRoot(), "cmd=p", "db.url=" + URL, "db.user=postgres",
				P + "1.class=" + QuadTilesOsmWriter.class.getName(), P + "1.boundings=52,13 52.5,14" });
		osm = new String(Files.readAllBytes(new File(tmp.getRoot(), "b_quadtiles.osm").toPath()), "UTF-8");
		assertEquals(2, osm.split("<way ").length - 1);
		// Builds a graph from the written tiles; the wayTag mappings for natural=water and
		// natural=land let their ways become edges.
		Main.main(new String[] { "prefix=q", "workDir=" + tmp.getRoot(), "cmd=tjg", "wayTag.natural.water=1,5,foot",
				"wayTag.natural.land=2,5,foot", new File(tmp.getRoot(), "t_quadtiles.osm").getPath() });
		Graph q = new Graph(new File(tmp.getRoot(), "q_2po.gph"), null, 0, true, null);
		assertTrue(q.getEdgeIds().length > 2);
		q.close();
	}

	@Test
	public void quadTilesClosesConnectionWhenTableMissing() throws Exception {
		// ApplicationName=qtw tags the writer's connection so pg_stat_activity can count it, and
		// the table named missing makes the run fail with SQLException.
		Config config = new Config("prefix=m", "workDir=" + tmp.getRoot(), "db.url=" + URL + "?ApplicationName=qtw",
				"db.user=postgres", P + "1.tables=missing");
		try {
			new QuadTilesOsmWriter().run(config, 1);
			fail();
		} catch (SQLException expected) {
		}
		config.close();
		String sql = "SELECT count(*) FROM pg_stat_activity WHERE application_name = 'qtw'";
		long open = 1;
		// Polls up to 20 times, 50 ms apart, until no backend with that application name remains.
		for (int i = 0; i < 20 && open > 0; i++) {
			Thread.sleep(50); // a closed connection's server process ends a moment later
			ResultSet rs = con.createStatement().executeQuery(sql);
			rs.next();
			open = rs.getLong(1);
		}
		assertEquals(0, open);
	}
}
