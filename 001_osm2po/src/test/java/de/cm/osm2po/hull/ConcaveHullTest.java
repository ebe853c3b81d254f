package de.cm.osm2po.hull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.IntStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.cm.osm2po.Main;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.routing.Graph;

public class ConcaveHullTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static LatLons ring(int[] vids, float[] lats, float[] lons) {
		LatLons ring = new LatLons();
		for (int vid : vids) ring.append(lats[vid], lons[vid]);
		return ring;
	}

	@Test
	public void concaveHullLiesInsideConvexHull() throws Exception {
		Graph graph = buildC();
		float[] lats = graph.getLats(), lons = graph.getLons();
		int[] vids = IntStream.range(1, lats.length).toArray();
		int[] convex = new ConvexHull(graph, null).build(vids);
		int[] concave = new ConcaveHull(graph, null).build(vids, 0.02f);
		graph.close();

		// The outline holds 8 + 8 points on the bottom and top rows, 6 more on the left and 2 on
		// the right: 24. The area is 0.07 × 0.07 = 0.0049.
		assertEquals(24, convex.length); // all points on the outline of the square
		assertEquals(0.0049, ring(convex, lats, lons).area(), 1e-6); // counter-clockwise
		// its vertices being points of the C, the concave ring lies inside the convex one; it digs
		// out the opening (0.06 x 0.05 degrees) but not the arms of the C
		assertEquals(0.0049 - 0.003, ring(concave, lats, lons).area(), 0.0002);
	}

	@Test
	public void secondBuildAfterStepLimitEqualsFreshBuild() throws Exception {
		Graph graph = buildC();
		int[] vids = IntStream.range(1, graph.getLats().length).toArray();
		ConcaveHull hull = new ConcaveHull(graph, null);
		// A build cut short after one step must leave nothing behind for the next build.
		hull.build(vids, 0.02f, 1);
		int[] again = hull.build(vids, 0.02f);
		assertArrayEquals(new ConcaveHull(graph, null).build(vids, 0.02f), again);
		graph.close();
	}

	private Graph buildC() throws Exception {
		// a C of streets on 8x8 points 0.01 degrees apart, open to the east from row 2 to row 5
		StringBuilder nodes = new StringBuilder("<osm version='0.6'>\n"), ways = new StringBuilder();
		for (int r = 0; r < 8; r++) {
			// Rows 0, 1, 6 and 7 hold 8 points, the rows between only 2. Ids are r*8+c+1 either
			// way, and each way joins a point to its western neighbour in the same row.
			for (int c = 0, id = r * 8 + 1; c < (r < 2 || r > 5 ? 8 : 2); c++, id++) {
				nodes.append("<node id='" + id + "' lat='" + (50 + r * 0.01) + "' lon='" + (8 + c * 0.01) + "'/>\n");
				if (c > 0) ways.append("<way id='" + id + "'><nd ref='" + (id - 1) + "'/><nd ref='" + id
						+ "'/><tag k='highway' v='residential'/></way>\n");
			}
		}
		File osm = tmp.newFile("c.osm");
		Files.writeString(osm.toPath(), nodes + "" + ways + "</osm>\n");
		Main.main(new String[] { "prefix=c", "workDir=" + tmp.getRoot(), "cmd=tjg", osm.getPath() });
		return new Graph(new File(tmp.getRoot(), "c_2po.gph"), null, 0xff, false, null);
	}
}
