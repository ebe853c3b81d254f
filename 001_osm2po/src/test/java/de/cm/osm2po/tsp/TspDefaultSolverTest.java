/*
 * Tests TspDefaultSolver and TspDefaultMatrix on a 5x5 grid of residential streets written as OSM
 * XML, converted and opened once for the class. Tests build a matrix over stops of the plain graph
 * or of an OverlayGraph with nodes inserted on edges, then check solved tours, matrix costs and
 * the paths between stops against DefaultRouter. The one-way and the turn restriction in the grid
 * make the direct paths between the stops near (0,0) unusable, which the path tests rely on.
 */
package de.cm.osm2po.tsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.cm.osm2po.Main;
import de.cm.osm2po.routing.DefaultRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

public class TspDefaultSolverTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Graph graph;

	@BeforeClass
	public static void buildGrid() throws Exception { // 5x5 streets, row r at latitude 50 + r / 100, one-way
		// (1,0) to (0,0), no left turn from (0,1) via (1,1) to (1,0)
		StringBuilder nodes = new StringBuilder("<osm version='0.6'>\n"), ways = new StringBuilder();
		// Node ids run row by row from 1 to 25, so the node at (r, c) has id r * 5 + c + 1.
		for (int r = 0, id = 1; r < 5; r++) {
			for (int c = 0; c < 5; c++, id++) {
				nodes.append("<node id='" + id + "' lat='" + (50 + r * 0.01) + "' lon='" + (8 + c * 0.01) + "'/>\n");
				// Each node gets a way from its left neighbour when c > 0 and from the one below
				// when r > 0; 0 marks no neighbour. The way id is id * 10 + (id - from), so
				// horizontal ways end in 1 and vertical ones in 5: node 7 at (1,1) gets 71 from
				// node 6 and 75 from node 2, and way 65 runs from node 1 to node 6, with oneway=-1
				// against that order.
				for (int from : new int[] { c > 0 ? id - 1 : 0, r > 0 ? id - 5 : 0 }) if (from > 0) ways.append("<way id='"
						+ (id * 10 + id - from) + "'><nd ref='" + from + "'/><nd ref='" + id + "'/><tag k='highway' v='residential'/>" + (id * 10 + id - from == 65 ? "<tag k='oneway' v='-1'/>" : "") + "</way>\n");
			}
		}
		File osm = tmp.newFile("grid.osm");
		// The relation forbids turning from way 75, via node 7, onto way 71.
		Files.writeString(osm.toPath(), nodes + "" + ways + "<relation id='1'><member type='way' ref='75' role='from'/><member type='node' ref='7' role='via'/>"
				+ "<member type='way' ref='71' role='to'/><tag k='type' v='restriction'/><tag k='restriction' v='no_left_turn'/></relation>\n</osm>\n");
		Main.main(new String[] { "prefix=grid", "workDir=" + tmp.getRoot(), "cmd=tjg", osm.getPath() });
		graph = new Graph(new File(tmp.getRoot(), "grid_2po.gph"), null, 0xff, false, null);
	}

	/**
	 * createFullMatrixTour gives the starting tour, and solveTour reorders that array itself and
	 * must report success.
	 */
	private static int[] solve(TspDefaultMatrix matrix, boolean isRing) {
		int[] tour = matrix.createFullMatrixTour(isRing);
		TspSolver solver = new TspDefaultSolver();
		solver.init(matrix, null, null);
		assertTrue(solver.solveTour(tour));
		return tour;
	}

	private static int vertex(int r, int c) {
		return graph.findClosestVertexId(50 + r * 0.01f, 8 + c * 0.01f);
	}

	private static double length(TspDefaultMatrix matrix, int[] tour) {
		// Tour entries are matrix indexes, so the sum of the costs of consecutive pairs is the
		// tour's length.
		return java.util.stream.IntStream.range(1, tour.length).mapToDouble(i -> matrix.getCost(tour[i - 1], tour[i])).sum();
	}

	@Test
	public void solverShortensZigZagTourAndKeepsItsEnds() throws Exception {
		int[] stops = new int[6]; // (0,0) (4,4) (0,1) (4,3) (0,2) (4,0)
		// Row is 0 for even i and 4 for odd i; column is i / 2 for even i and 4 - i / 2 for odd i,
		// so i = 1 gives (4,4) and i = 3 gives (4,3).
		for (int i = 0; i < 6; i++) stops[i] = graph.findClosestVertexId(50 + i % 2 * 0.04f, 8 + (i % 2 == 0 ? i / 2 : 4 - i / 2) * 0.01f);
		TspDefaultMatrix matrix = new TspDefaultMatrix();
		matrix.build(graph, stops, Float.MAX_VALUE, null, null);
		for (boolean isRing : new boolean[] { false, true }) {
			int[] tour = solve(matrix, isRing);
			double given = length(matrix, matrix.createFullMatrixTour(isRing));
			assertTrue(length(matrix, tour) + " < " + given, length(matrix, tour) < given);
			// The solver keeps the first and last entries: 0 and 5 for an open tour, 0 at both
			// ends for a ring.
			assertArrayEquals(new int[] { 0, isRing ? 0 : 5 }, new int[] { tour[0], tour[tour.length - 1] });
			// The first six entries, sorted, are each stop exactly once.
			assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, Arrays.stream(tour).limit(6).sorted().toArray());
		}
		// Two stops are too few for a matrix.
		assertEquals(ErrorEnum.ERR_TSP_TOO_FEW_STATIONS, assertThrows(ServiceException.class,
				() -> matrix.build(graph, Arrays.copyOf(stops, 2), Float.MAX_VALUE, null, null)).getError());
	}

	@Test
	public void overlayMatrixRoutesAlongTheSplitEdge() throws Exception {
		OverlayGraph overlayGraph = new OverlayGraph(graph);
		// The first two lie on row 2 between columns 0 and 1, at a quarter and three quarters of
		// that edge; the others are (4,4) and (0,4).
		String[] positions = { "50.02;8.0025", "50.02;8.0075", "50.04;8.04", "50;8.04" };
		int[] stops = new int[4];
		for (int i = 0; i < 4; i++) stops[i] = overlayGraph.insertNode(ServiceHelpers.parseNode(graph, positions[i], true, false)).getId();
		TspDefaultMatrix matrix = new TspDefaultMatrix();
		matrix.build(overlayGraph, stops, Float.MAX_VALUE, null, null);
		// a quarter and three quarters along one edge: half an edge apart either way
		float edgeH = graph.getEdgeCostsH()[overlayGraph.getOverlayNode(stops[0]).getEdgeIdx()];
		// From 0.25 to 0.75 along the edge is half of it in either direction, so both costs are
		// half the edge's hours.
		assertEquals(edgeH / 2, matrix.getCost(0, 1), 1e-5);
		assertEquals(edgeH / 2, matrix.getCost(1, 0), 1e-5);
		int[] tour = solve(matrix, true);
		int[][] paths = matrix.getTourPaths(tour);
		for (int i = 0; i < 4; i++) {
			// paths[i] leads from tour[i] to tour[i + 1], and its time must equal the matrix cost;
			// the ring tour has five entries for four stops.
			assertEquals(matrix.getCost(tour[i], tour[i + 1]), overlayGraph.calcPathTime(paths[i]), 1e-5);
		}
	}

	@Test
	public void matrixOfVerticesRoutesAsDefaultRouter() throws Exception {
		// Stops (0,1), (1,0) and (4,4); from (0,1) to (1,0) the way through (0,0) runs against the
		// one-way and the one through (1,1) is the forbidden turn.
		int[] stops = { vertex(0, 1), vertex(1, 0), vertex(4, 4) };
		Properties ignoreOneWays = new Properties();
		ignoreOneWays.setProperty("ignoreOneWays", "true");
		for (Properties params : new Properties[] { null, ignoreOneWays }) { // round the no left turn, then against the one-way
			TspDefaultMatrix matrix = new TspDefaultMatrix();
			matrix.build(graph, stops, Float.MAX_VALUE, null, params);
			int[] path = new DefaultRouter().findPath(graph, stops[0], stops[1], Float.MAX_VALUE, params);
			assertArrayEquals(path, matrix.getTourPaths(new int[] { 0, 1 })[0]);
			// With both short ways closed the path needs four edges; ignoring one-ways it takes
			// the two through (0,0).
			assertEquals(null == params ? 4 : 2, path.length);
		}
	}

	@Test
	public void overlayMatrixLeavesAStopOnAOneWayAlongItAndObeysTurnRestrictions() throws Exception {
		OverlayGraph overlayGraph = new OverlayGraph(graph);
		// The middle stop lies halfway along the one-way edge between (0,0) and (1,0).
		int[] stops = { vertex(1, 0), overlayGraph.insertNode(ServiceHelpers.parseNode(graph, "50.005;8", true, false)).getId(), vertex(0, 1) };
		TspDefaultMatrix matrix = new TspDefaultMatrix();
		matrix.build(overlayGraph, stops, Float.MAX_VALUE, null, null);
		int[][] paths = matrix.getTourPaths(new int[] { 1, 0, 2, 0 });
		// From that stop to (1,0) the path first follows the one-way to (0,0), not back against
		// it.
		assertEquals(vertex(0, 0), overlayGraph.translatePath(paths[0])[0].getTargetId());
		// From (0,1) to (1,0) the matrix path is the same as DefaultRouter's, which obeys the turn
		// restriction.
		assertArrayEquals(new DefaultRouter().findPath(graph, stops[2], stops[0], Float.MAX_VALUE, null), paths[2]);
		Properties ignoreOneWays = new Properties();
		ignoreOneWays.setProperty("ignoreOneWays", "true");
		matrix = new TspDefaultMatrix();
		matrix.build(overlayGraph, stops, Float.MAX_VALUE, null, ignoreOneWays);
		OverlayEdge[] back = overlayGraph.translatePath(matrix.getTourPaths(new int[] { 1, 0 })[0]);
		// With one-ways ignored the stop reaches (1,0) over that single half edge.
		assertEquals(1, back.length); // the half edge back against the one-way
		assertEquals(vertex(1, 0), back[0].getTargetId());
	}
}
