/*
 * Checks that SdGraph reads the test town file back as the core Graph it was built from, edge by
 * edge and through its sibling, reverse and zone lookups, and that FastFileStreamWriter reports a
 * failed write as a RuntimeException.
 */
package de.cm.osm2po.sd.routing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.sd.primitives.FastFileStreamWriter;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class SdGraphTest {

	@Test
	public void readsWhatSdGraphBuilderWrote() throws Exception {
		SdGraph sdGraph = SdTestTown.openSdGraph();
		Graph graph = SdTestTown.openGraph();
		int n = graph.getEdgeIds().length;
		// more than the 42 edges of one block
		assertEquals(44, n);

		SdEdge edge = new SdEdge();
		boolean oakStreet = false;
		// Edges 0 and n - 1 are virtual, so only the edges between them are compared.
		for (int i = 1; i < n - 1; i++) {
			sdGraph.readEdge(i, edge);
			int source = graph.getEdgeSourceIds()[i];
			int target = graph.getEdgeTargetIds()[i];
			assertEquals(graph.getLats()[target], edge.targetLat, 0f);
			assertEquals(graph.getLons()[target], edge.targetLon, 0f);
			// findReverseEdgeIdx adds its offset to this index, so it must be the core graph's
			// entry edge of the target node.
			assertEquals(graph.getEdgeEntries()[target], edge.targetEdgeIdx);
			assertEquals(graph.getEdgeCostsKm()[i], edge.km, 0f);
			assertEquals(Graph.isReverse(graph.getEdgeIds()[i]), edge.isReverse());
			assertEquals(graph.lookupEdgeName(i).toString(), sdGraph.lookupStreetname(i));
			oakStreet |= "Oak Street".equals(sdGraph.lookupStreetname(i));
			assertArrayEquals(graph.lookupGeometry(i).getCoords(), sdGraph.lookupGeometry(i));

			int rev = sdGraph.findReverseEdgeIdx(i);
			// The reverse edge swaps the two nodes: it leaves the target and ends at the source.
			assertEquals(target, graph.getEdgeSourceIds()[rev]);
			assertEquals(source, graph.getEdgeTargetIds()[rev]);
			assertEquals(graph.getEdgeEntries()[source], sdGraph.findFirstSiblingEdgeIdx(i));
		}
		assertTrue(oakStreet);

		// the edges leaving the junction of Oak and Main Street
		int j1 = graph.findClosestVertexId(52.5f, 13.403f);
		int first = graph.getEdgeEntries()[j1];
		// findSiblingEdges stops at the next edge marked first of its node, so its count must
		// match the core graph's outgoing edges.
		assertEquals(4, sdGraph.findSiblingEdges(first, sdGraph.getEdgesBuffer()));
		assertEquals(4, graph.findOutgoingEdges(j1).length);

		// forward edges through the zones around the position; none far away
		int[] close = sdGraph.findCloseEdgeIdxs(52.5f, 13.41f);
		assertEquals(21, close.length);
		// The zone index lists forward edges only.
		assertTrue(Arrays.stream(close).noneMatch(i -> Graph.isReverse(graph.getEdgeIds()[i])));
		assertEquals(0, sdGraph.findCloseEdgeIdxs(53.5f, 14.5f).length);
		graph.close();
		sdGraph.close();
	}

	/**
	 * The timeout fails the test instead of letting it hang if the writer loops on the failing
	 * write; the RuntimeException may come from any write or from close.
	 */
	@Test(timeout = 10000, expected = RuntimeException.class)
	public void fastFileStreamWriterReportsAFailedWrite() {
		// every write to /dev/full fails, as on a full disk
		FastFileStreamWriter writer = new FastFileStreamWriter(new File("/dev/full"));
		for (int i = 0; i < 64 * 1024; i++) {
			writer.writeByte((byte) i);
		}
		writer.close();
	}

}
