/*
 * Tests SdTouchPoint on the shared town graph from SdTestTown: a point just east of Oak Street
 * snaps onto that street, and its ratio splits the edge into two outgoing sections. A save and
 * load round trip keeps that ratio. Each test opens its own SdGraph and closes it at the end.
 */
package de.cm.osm2po.sd.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class SdTouchPointTest {

	@Test
	public void touchesTheClosestEdge() throws Exception {
		SdGraph sdGraph = SdTestTown.openSdGraph();
		// just east of Oak Street, between its south end (52.496) and Main Street (52.5)
		SdTouchPoint tp = SdTouchPoint.create(sdGraph, 52.4987f, 13.4032f, true);
		assertEquals("Oak Street", sdGraph.lookupStreetname(tp.getEdgeIdx()));
		assertFalse(tp.isPoint());
		// Oak Street runs north to south, so snapping keeps the latitude.
		assertEquals(52.4987, tp.getLat(), 1e-5);
		// Longitude moves onto the street line at 13.403.
		assertEquals(13.403, tp.getLon(), 1e-6);
		// Ratio runs from the south end: (52.4987 - 52.496) / (52.5 - 52.496) = 0.0027 / 0.004 =
		// 0.675.
		assertEquals(0.675, tp.getRatio(), 0.001);

		// towards the south end on the reverse edge, towards Main Street on the edge itself
		SdSection[] outs = tp.createOutgoingSections(sdGraph);
		SdEdge edge = sdGraph.readEdge(tp.getEdgeIdx(), new SdEdge());
		assertEquals(sdGraph.findReverseEdgeIdx(tp.getEdgeIdx()), outs[0].getEdgeIdx());
		assertEquals(tp.getEdgeIdx(), outs[1].getEdgeIdx());
		assertEquals(edge.km * 0.675, outs[0].getEdge().km, 0.001);
		// The forward section covers the rest, 1 - 0.675 = 0.325 of the edge.
		assertEquals(edge.km * 0.325, outs[1].getEdge().km, 0.001);
		assertEquals(52.5, SdGeoUtils.latOf(outs[1].getCoords()[1]), 1e-7);
		assertEquals(52.496, SdGeoUtils.latOf(outs[0].getCoords()[1]), 1e-7);

		// nothing is touched far from every edge
		assertNull(SdTouchPoint.create(sdGraph, 53.5f, 14.5f, true));
		sdGraph.close();
	}

	@Test
	public void keepsTheRatioThroughSaveAndLoad() throws Exception {
		SdGraph sdGraph = SdTestTown.openSdGraph();
		SdTouchPoint tp = SdTouchPoint.create(sdGraph, 52.4987f, 13.4032f, true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		tp.save(new DataOutputStream(bytes));
		SdTouchPoint loaded = SdTouchPoint.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(0.675, loaded.getRatio(), 0.001);
		SdEdge edge = sdGraph.readEdge(tp.getEdgeIdx(), new SdEdge());
		// The loaded touch point still splits the graph edge at 0.675.
		assertEquals(edge.km * 0.675, loaded.createOutgoingSections(sdGraph)[0].getEdge().km, 0.001);
		sdGraph.close();
	}

}
