package de.cm.osm2po.tsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.cm.osm2po.Main;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

public class TspDefaultSolverTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Graph graph;

	@BeforeClass
	public static void buildGrid() throws Exception { // 5x5 streets, row r at latitude 50 + r / 100
		StringBuilder nodes = new StringBuilder("<osm version='0.6'>\n"), ways = new StringBuilder();
		for (int r = 0, id = 1; r < 5; r++) {
			for (int c = 0; c < 5; c++, id++) {
				nodes.append("<node id='" + id + "' lat='" + (50 + r * 0.01) + "' lon='" + (8 + c * 0.01) + "'/>\n");
				for (int from : new int[] { c > 0 ? id - 1 : 0, r > 0 ? id - 5 : 0 }) if (from > 0) ways.append("<way id='"
						+ (id * 10 + id - from) + "'><nd ref='" + from + "'/><nd ref='" + id + "'/><tag k='highway' v='residential'/></way>\n");
			}
		}
		File osm = tmp.newFile("grid.osm");
		Files.writeString(osm.toPath(), nodes + "" + ways + "</osm>\n");
		Main.main(new String[] { "prefix=grid", "workDir=" + tmp.getRoot(), "cmd=tjg", osm.getPath() });
		graph = new Graph(new File(tmp.getRoot(), "grid_2po.gph"), null, 0xff, false, null);
	}

	private static int[] solve(TspDefaultMatrix matrix, boolean isRing) {
		int[] tour = matrix.createFullMatrixTour(isRing);
		TspSolver solver = new TspDefaultSolver();
		solver.init(matrix, null, null);
		assertTrue(solver.solveTour(tour));
		return tour;
	}

	private static double length(TspDefaultMatrix matrix, int[] tour) {
		return java.util.stream.IntStream.range(1, tour.length).mapToDouble(i -> matrix.getCost(tour[i - 1], tour[i])).sum();
	}

	@Test
	public void solverShortensZigZagTourAndKeepsItsEnds() throws Exception {
		int[] stops = new int[6]; // (0,0) (4,4) (0,1) (4,3) (0,2) (4,0)
		for (int i = 0; i < 6; i++) stops[i] = graph.findClosestVertexId(50 + i % 2 * 0.04f, 8 + (i % 2 == 0 ? i / 2 : 4 - i / 2) * 0.01f);
		TspDefaultMatrix matrix = new TspDefaultMatrix();
		matrix.build(graph, stops, Float.MAX_VALUE, null, null);
		for (boolean isRing : new boolean[] { false, true }) {
			int[] tour = solve(matrix, isRing);
			double given = length(matrix, matrix.createFullMatrixTour(isRing));
			assertTrue(length(matrix, tour) + " < " + given, length(matrix, tour) < given);
			assertArrayEquals(new int[] { 0, isRing ? 0 : 5 }, new int[] { tour[0], tour[tour.length - 1] });
			assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, Arrays.stream(tour).limit(6).sorted().toArray());
		}
		assertEquals(ErrorEnum.ERR_TSP_TOO_FEW_STATIONS, assertThrows(ServiceException.class,
				() -> matrix.build(graph, Arrays.copyOf(stops, 2), Float.MAX_VALUE, null, null)).getError());
	}

	@Test
	public void overlayMatrixRoutesAlongTheSplitEdge() throws Exception {
		OverlayGraph overlayGraph = new OverlayGraph(graph);
		String[] positions = { "50.02;8.0025", "50.02;8.0075", "50.04;8.04", "50;8.04" };
		int[] stops = new int[4];
		for (int i = 0; i < 4; i++) stops[i] = overlayGraph.insertNode(ServiceHelpers.parseNode(graph, positions[i], true, false)).getId();
		TspDefaultMatrix matrix = new TspDefaultMatrix();
		matrix.build(overlayGraph, stops, Float.MAX_VALUE, null, null);
		// a quarter and three quarters along one edge: half an edge apart either way
		float edgeH = graph.getEdgeCostsH()[overlayGraph.getOverlayNode(stops[0]).getEdgeIdx()];
		assertEquals(edgeH / 2, matrix.getCost(0, 1), 1e-5);
		assertEquals(edgeH / 2, matrix.getCost(1, 0), 1e-5);
		int[] tour = solve(matrix, true);
		int[][] paths = matrix.getTourPaths(tour);
		for (int i = 0; i < 4; i++) {
			assertEquals(matrix.getCost(tour[i], tour[i + 1]), overlayGraph.calcPathTime(paths[i]), 1e-5);
		}
	}
}
