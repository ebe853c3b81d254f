/*
 * Tests ServiceHelpers.parseNode on the town graph from Osm2poServiceTest.buildGraph, opened once
 * for the class: vertex ids and positions that snap to a vertex or onto an edge, and the error for
 * each bad input. One further test checks that a RateLimiter can shut down while its runner waits
 * for the limiter's lock.
 */
package de.cm.osm2po.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.service.filter.RateLimiter;

public class ServiceHelpersTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Graph graph;

	@BeforeClass
	public static void open() throws Exception {
		graph = new Graph(Osm2poServiceTest.buildGraph(tmp.getRoot()), Log.empty(), 1, false, null);
	}

	@AfterClass
	public static void close() {
		graph.close();
	}

	@Test
	public void parseNodeReadsVertexIdsAndPositions() throws Exception {
		OverlayNode node = ServiceHelpers.parseNode(graph, "2", false, true);
		assertTrue(node.isOnVertex());
		assertEquals(2, node.getId());

		// close to node 2 of the town (52.5, 13.402), bound to its vertex
		node = ServiceHelpers.parseNode(graph, "52.5001;13.4019", false, true);
		assertTrue(node.isOnVertex());
		assertEquals(graph.findClosestVertexId(52.5f, 13.402f), node.getId());

		// a quarter along A Street from node 1 to node 2, snapped onto the edge
		node = ServiceHelpers.parseNode(graph, "52.5001,13.4005", true, false);
		assertFalse(node.isOnVertex());
		assertTrue(node.isOnEdge());
		// The ratio may count from either end of the edge, so the smaller of r and 1 - r is
		// compared: lon 13.4005 lies 0.0005 of the 0.002 between nodes 1 and 2, so 0.25.
		float ratio = Math.min(node.getRatio(), 1 - node.getRatio());
		assertEquals(0.25f, ratio, 0.01f);
	}

	@Test
	public void parseNodeRefusesBadInput() {
		assertError(ErrorEnum.ERR_SOURCE_INVALID, "abc", true);
		assertError(ErrorEnum.ERR_SOURCE_INVALID, "0", true);
		// Three fields are refused as well as text and the id 0.
		assertError(ErrorEnum.ERR_SOURCE_INVALID, "52.5;13.4;1", true);
		assertError(ErrorEnum.ERR_TARGET_INVALID, "", false);
		// The id is well formed but the graph has no such vertex.
		assertError(ErrorEnum.ERR_TARGET_NOT_FOUND, "999", false);
	}

	/**
	 * The timeout fails the test if shutdown never returns.
	 */
	@Test(timeout = 5000)
	public void rateLimiterShutsDownWhileItsRunnerWaitsForTheLock() {
		RateLimiter limiter = new RateLimiter(null);
		// held here, so the runner's first refresh waits for the lock when shutdown begins
		synchronized (limiter) {
			limiter.start().shutdown();
		}
	}

	/**
	 * Calls parseNode like the edge-snapping case above; the ServiceException must name the
	 * expected error, with the input as message.
	 */
	private static void assertError(ErrorEnum error, String strNode, boolean isSource) {
		try {
			ServiceHelpers.parseNode(graph, strNode, true, isSource);
			fail(strNode);
		} catch (ServiceException e) {
			assertEquals(strNode, error, e.getError());
		}
	}
}
