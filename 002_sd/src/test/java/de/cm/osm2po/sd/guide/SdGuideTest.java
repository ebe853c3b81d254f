package de.cm.osm2po.sd.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.routing.DefaultRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.sd.example.SdExample;
import de.cm.osm2po.sd.routing.SdGraph;
import de.cm.osm2po.sd.routing.SdPath;
import de.cm.osm2po.sd.routing.SdSection;
import de.cm.osm2po.sd.routing.SdTestTown;
import de.cm.osm2po.sd.routing.SdTouchPoint;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SdGuideTest {

	@Test
	public void announcesATurn() throws Exception {
		// north on Oak Street, right into Main Street at J1
		assertEquals("0m: [start, head north, Oak Street]\n"
				+ "92m: [in 150 meters, turn right, Main Street]\n"
				+ "192m: [in 50 meters, turn right, Main Street]\n"
				+ "194m: [in 150 meters, arrive at your destination]\n"
				+ "242m: [turn right, Main Street]\n"
				+ "294m: [in 50 meters, arrive at your destination]\n"
				+ "344m: [arrive at your destination, Main Street]",
				drive(52.4975f, 13.4031f, 52.5001f, 13.4045f));
	}

	@Test
	public void countsTheRoundaboutExits() throws Exception {
		// east on Main Street into the roundabout, past South Road, out onto East Road
		String s = drive(52.5001f, 13.409f, 52.5001f, 13.415f);
		// The surrounding newlines pin a whole line, so the same message at another meter mark
		// fails.
		assertTrue(s, s.contains("\n134m: [enter the roundabout, take the second exit]\n"));
		assertTrue(s, s.contains("\n319m: [turn slightly right, and, leave the roundabout, East Road]\n"));
	}

	@Test
	public void exampleObeysTurnRestrictionsAtStartAndTarget() throws Exception {
		// on Pine Street just east of its corner with Oak Street, where a left turn is forbidden
		String s = example("52.504", "13.4035", "52.503", "13.403");
		// The route must turn into Birch Lane and never announce a left turn into Oak Street.
		assertTrue(s, s.contains("m: turn right, Birch Lane\n") && !s.contains("left, Oak Street"));
	}

	@Test
	public void exampleDrivesStraightToATargetAheadOnTheSameEdge() throws Exception {
		String s = example("52.4975", "13.4031", "52.498", "13.4031");
		// 0.0005 degrees of latitude are about 55.6 m, so the drive stays on the one edge:
		// Meter:55.
		assertTrue(s, s.contains("\n0 m: start, head north, Oak Street\n") && s.contains("Type:TVBF Meter:55 "));
	}

	/**
	 * What SdExample prints for a route between two positions in the test town.
	 */
	private static String example(String... latLons) throws Exception {
		String prefix = SdTestTown.dir() + "/town_2po.";
		// System.out is restored in the finally block, so a failing SdExample leaves no captured
		// output for later tests.
		PrintStream stdout = System.out;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(baos, true));
		try {
			// The .gpt file SdGraph reads, the .gph file Graph reads, then latitude and longitude
			// of start and target.
			SdExample.main(new String[] { prefix + "gpt", prefix + "gph", latLons[0], latLons[1], latLons[2], latLons[3] });
		} finally {
			System.setOut(stdout);
		}
		return baos.toString();
	}

	/**
	 * Simulates driving from the first position in the direction of the touched edge to the
	 * second position, which is reached in the direction of its edge.
	 */
	private static String drive(float lat1, float lon1, float lat2, float lon2) throws Exception {
		SdGraph sdGraph = SdTestTown.openSdGraph();
		Graph graph = SdTestTown.openGraph();
		// Index 1 is the section along the touched edge, index 0 the one on its reverse edge.
		SdSection out = SdTouchPoint.create(sdGraph, lat1, lon1, true).createOutgoingSections(sdGraph)[1];
		// Index 0, so the target is reached in the direction of its edge.
		SdSection in = SdTouchPoint.create(sdGraph, lat2, lon2, true).createIncomingSections(sdGraph)[0];
		// Routes from the end of the source section's edge to the start of the target section's
		// edge, so the whole edges fit between both sections.
		int[] edgeIdxs = new DefaultRouter().findPath(graph, graph.getEdgeTargetIds()[out.getEdgeIdx()],
				graph.getEdgeSourceIds()[in.getEdgeIdx()], Float.MAX_VALUE, null);
		SdPath path = new SdPath(out, edgeIdxs, in);
		String s = new SdGuide(SdForecast.create(SdEvent.create(sdGraph, path, true, true))).simulateDrive(30, false);
		graph.close();
		sdGraph.close();
		return s;
	}

}
