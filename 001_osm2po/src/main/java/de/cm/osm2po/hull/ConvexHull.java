package de.cm.osm2po.hull;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.Graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Convex hull over graph vertices (monotone chain, longitude as x and latitude as y).
 */
public class ConvexHull {

	private float[] lats;
	private float[] lons;
	private Log log;

	public ConvexHull(Graph graph, Log log) {
		lats = graph.getLats();
		lons = graph.getLons();
		this.log = null == log ? Log.empty() : log;
	}

	/**
	 * @param vids the vertex IDs to enclose
	 * @return the vertex IDs of the hull in ring order, counter-clockwise, so that the inside
	 *         lies left of each segment; vertices on a segment are part of the ring
	 */
	public int[] build(int[] vids) {
		int n = vids.length;
		// west to east, then south to north
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) order[i] = vids[i];
		// Sorted by longitude, then latitude, the order the monotone chain needs.
		Arrays.sort(order, (a, b) -> {
			int c = Float.compare(lons[a], lons[b]);
			return c != 0 ? c : Float.compare(lats[a], lats[b]);
		});
		// Fewer than three vertices are returned as they are, in sorted order.
		if (n < 3) {
			int[] few = new int[n];
			for (int i = 0; i < n; i++) few[i] = order[i];
			return few;
		}

		int[] hull = new int[2 * n];
		int k = 0;
		// lower chain from west to east
		for (int i = 0; i < n; i++) {
			int v = order[i];
			while (k >= 2 && cross(hull[k - 2], hull[k - 1], v) <= 0) k--;
			hull[k++] = v;
		}
		// upper chain from east to west
		for (int i = n - 2, lower = k + 1; i >= 0; i--) {
			int v = order[i];
			while (k >= lower && cross(hull[k - 2], hull[k - 1], v) <= 0) k--;
			hull[k++] = v;
		}
		// the last vertex repeats the first one
		int[] ring = Arrays.copyOf(hull, Math.max(k - 1, 1));
		if (ring.length >= 3) {
			ring = insertCollinear(ring, vids);
		}
		log.debug("Convex hull of " + n + " vertices has " + ring.length + " vertices");
		return ring;
	}

	/**
	 * Adds the vertices lying on a segment of the ring between its ends, in their order along
	 * it, so that the concave hull can start from them too.
	 */
	private int[] insertCollinear(int[] ring, int[] vids) {
		int h = ring.length;
		@SuppressWarnings("unchecked")
		List<Integer>[] onSegments = new List[h];
		for (int v : vids) {
			for (int i = 0; i < h; i++) {
				int s = ring[i];
				int t = ring[(i + 1) % h];
				double along = along(s, t, v);
				// Only an exactly zero cross product counts. along must lie strictly between 0 and
				// the squared segment length, which leaves out the segment's own ends. A vertex
				// goes to the first segment found.
				if (0 == cross(s, t, v) && along > 0 && along < along(s, t, t)) {
					if (null == onSegments[i]) onSegments[i] = new ArrayList<>();
					onSegments[i].add(v);
					break;
				}
			}
		}
		// Each vertex is added at most once, so vids.length + h is enough.
		int[] full = new int[vids.length + h];
		int n = 0;
		for (int i = 0; i < h; i++) {
			int s = ring[i];
			int t = ring[(i + 1) % h];
			full[n++] = s;
			if (null == onSegments[i]) continue;
			onSegments[i].sort((a, b) -> Double.compare(along(s, t, a), along(s, t, b)));
			for (int v : onSegments[i]) full[n++] = v;
		}
		return Arrays.copyOf(full, n);
	}

	/**
	 * @return the dot product of s-&gt;t and s-&gt;v
	 */
	private double along(int s, int t, int v) {
		// along(s, t, t) is the squared length of s->t.
		return ((double) lons[t] - lons[s]) * ((double) lons[v] - lons[s])
				+ ((double) lats[t] - lats[s]) * ((double) lats[v] - lats[s]);
	}

	private double cross(int o, int a, int b) {
		double ax = (double) lons[a] - lons[o];
		double ay = (double) lats[a] - lats[o];
		double bx = (double) lons[b] - lons[o];
		double by = (double) lats[b] - lats[o];
		return ax * by - ay * bx;
	}
}
