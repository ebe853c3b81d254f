package de.cm.osm2po.sd.example;

import de.cm.osm2po.routing.DefaultRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.sd.guide.SdDefaultTranslator;
import de.cm.osm2po.sd.guide.SdEvent;
import de.cm.osm2po.sd.guide.SdForecast;
import de.cm.osm2po.sd.guide.SdGuide;
import de.cm.osm2po.sd.guide.SdMessage;
import de.cm.osm2po.sd.routing.SdEdge;
import de.cm.osm2po.sd.routing.SdGraph;
import de.cm.osm2po.sd.routing.SdPath;
import de.cm.osm2po.sd.routing.SdSection;
import de.cm.osm2po.sd.routing.SdTouchPoint;

import java.io.File;

/**
 * The library's example: spoken turn instructions for a car route between two coordinates.
 * <pre>
 * java -cp ... de.cm.osm2po.sd.example.SdExample demo_2po.gpt demo_2po.gph lat1 lon1 lat2 lon2
 * </pre>
 * The compact graph's edge indexes are those of the core graph it was built from, so the core's
 * router finds the edges between the two touch points.
 */
public class SdExample {

	public static void main(String[] args) {
		SdGraph sdGraph = new SdGraph(new File(args[0]));
		Graph graph = new Graph(new File(args[1]), null, 1, true, null);
		try {
			SdTouchPoint source = SdTouchPoint.create(sdGraph, Float.parseFloat(args[2]), Float.parseFloat(args[3]), true);
			SdTouchPoint target = SdTouchPoint.create(sdGraph, Float.parseFloat(args[4]), Float.parseFloat(args[5]), true);
			if (null == source || null == target) {
				System.out.println("No touch point for the " + (null == source ? "start" : "target"));
				return;
			}

			SdPath path = findPath(graph, sdGraph, source, target);
			if (null == path) {
				System.out.println("No path found");
				return;
			}

			SdEvent[] events = SdEvent.create(sdGraph, path, true, true);
			for (SdEvent event : events) {
				System.out.println("Event    " + event);
			}
			SdForecast[] forecasts = SdForecast.create(events);
			for (SdForecast forecast : forecasts) {
				System.out.println("Forecast " + forecast);
			}

			// drive the path at 30 km/h and say what is due
			SdGuide guide = new SdGuide(forecasts, new SdDefaultTranslator());
			// The last event's meter is the route length; the guide is asked once per meter, up to
			// and including it.
			int length = events[events.length - 1].getMeter();
			for (int meter = 0; meter <= length; meter++) {
				SdMessage[] msgs = guide.lookAhead(meter, 30, false);
				// Null when nothing is due at this meter.
				if (msgs != null) {
					StringBuilder sb = new StringBuilder();
					for (SdMessage msg : msgs) {
						sb.append(sb.length() > 0 ? ", " : "").append(msg);
					}
					System.out.println(meter + " m: " + sb);
				}
			}
		} finally {
			graph.close();
			sdGraph.close();
		}
	}

	/**
	 * The fastest path from one of the source's outgoing sections to one of the target's incoming
	 * sections, null if there is none.
	 */
	private static SdPath findPath(Graph graph, SdGraph sdGraph, SdTouchPoint source, SdTouchPoint target) {
		SdSection[] outs = source.createOutgoingSections(sdGraph);
		SdSection[] ins = target.createIncomingSections(sdGraph);
		SdPath best = null;
		double bestH = Double.MAX_VALUE;
		for (SdSection out : outs) {
			for (SdSection in : ins) {
				// An edge against a one-way can neither start nor end the route.
				if (isWrongWay(out.getEdge()) || isWrongWay(in.getEdge())) {
					continue;
				}
				// the target ahead on the start's edge: straight from one touch point to the other
				float km = out.getEdge().km + in.getEdge().km
						- sdGraph.readEdge(in.getEdgeIdx(), new SdEdge()).km;
				// Remaining part after the source plus the part before the target, minus the whole
				// edge, gives the stretch between the two points, e.g. 0.7 + 0.6 - 1.0 = 0.3 km.
				// Zero or less means the target lies behind the source.
				if (out.getEdgeIdx() == in.getEdgeIdx() && km > 0) {
					// The ratio cuts the start section down to the stretch between the touch
					// points.
					SdSection part = new SdSection(out.getEdgeIdx(), out.getEdge().copy(), out.getCoords())
							.setAndApplyRatio(km / out.getEdge().km);
					if (part.getEdge().h < bestH) {
						bestH = part.getEdge().h;
						// A path made of the cut section alone, with no core edges and no target
						// section.
						best = new SdPath(part, new int[0], null);
					}
					continue;
				}
				// turn from the start section (the router's edge 0 before the first) and into the
				// target section only where the graph allows it; no path at all is that one turn
				DefaultRouter router = new DefaultRouter() {
					@Override
					protected double calcEdgeCost(int edgeIdx, int fromEdgeIdx) {
						// The edge ends where the target section starts, so its turn into that
						// section is checked.
						boolean toIn = graph.getEdgeTargetIds()[edgeIdx] == graph.getEdgeSourceIds()[in.getEdgeIdx()];
						// A cost of -1 stands for a turn that is not allowed.
						return 0 == fromEdgeIdx && !mayTurn(graph, out.getEdgeIdx(), edgeIdx)
								|| toIn && !mayTurn(graph, edgeIdx, in.getEdgeIdx())
								? -1 : super.calcEdgeCost(edgeIdx, fromEdgeIdx);
					}
				};
				int[] edgeIdxs = router.findPath(graph, graph.getEdgeTargetIds()[out.getEdgeIdx()],
						graph.getEdgeSourceIds()[in.getEdgeIdx()], Float.MAX_VALUE, null);
				// An empty path means the start section ends where the target section starts; then
				// only the direct turn between them decides.
				if (null == edgeIdxs || 0 == edgeIdxs.length && !mayTurn(graph, out.getEdgeIdx(), in.getEdgeIdx())) {
					continue;
				}
				// Both sections count with their own hours, plus every core edge between them.
				double h = out.getEdge().h + in.getEdge().h;
				for (int edgeIdx : edgeIdxs) {
					h += graph.getEdgeCostsH()[edgeIdx];
				}
				if (h < bestH) {
					bestH = h;
					best = new SdPath(out, edgeIdxs, in);
				}
			}
		}
		return best;
	}

	/**
	 * True unless the no-turn bits of the first edge forbid the second, the k-th edge leaving its target.
	 */
	private static boolean mayTurn(Graph graph, int fromEdgeIdx, int toEdgeIdx) {
		// k is the position of toEdgeIdx among the edges leaving fromEdgeIdx's target, counted
		// from that node's first edge index.
		int k = toEdgeIdx - graph.getEdgeEntries()[graph.getEdgeTargetIds()[fromEdgeIdx]];
		// There are only 8 no-turn bits, so a ninth or later edge is never restricted.
		return k >= 8 || (graph.getEdgeNoTurnBits()[fromEdgeIdx] >> k & 1) == 0;
	}

	/**
	 * True for an edge against a one-way: one-way (0x80) and reverse (0x40) bits of the meta byte.
	 */
	private static boolean isWrongWay(SdEdge edge) {
		return (edge.metaByte & 0xc0) == 0xc0;
	}

}
