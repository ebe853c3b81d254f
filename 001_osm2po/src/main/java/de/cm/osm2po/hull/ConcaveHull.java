/*
 * Builds a concave hull around a set of graph vertices, starting from a convex hull and then
 * pushing its edges inward. The convex ring becomes a circular chain of HullSegment objects, and
 * each segment waits in a priority queue keyed by its length. processNext takes segments one at a
 * time and, where it can, splits one at the nearest unused vertex found through the HullRaster
 * grid. It accepts a split only if neither new edge crosses the ring. The lat/lon arrays, the
 * queue, the vidSet of vertices already on the ring and alpha are shared by all steps, so build
 * must set them up before processNext runs.
 */
package de.cm.osm2po.hull;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.BooleanArray;
import de.cm.osm2po.routing.Graph;

import java.util.Arrays;
import java.util.PriorityQueue;

public class ConcaveHull {

    private Log log;
    private float[] lats;
    private float[] lons;

    private ConvexHull convexHull;
    private HullRaster hullRaster;
    /**
     * Holds ring segments keyed by their priority, which is the length of the segment; the order
     * in which they come out depends on how HullSegment compares.
     */
    private PriorityQueue<HullSegment> pq;
    /**
     * Marks vertices already on the ring, so the search never picks a vertex twice.
     */
    private BooleanArray vidSet;
    private float alpha;

    public ConcaveHull(Graph graph, Log log) {
        convexHull = new ConvexHull(graph, log);
        hullRaster = new HullRaster(graph, log);
        pq = new PriorityQueue<>();
        lats = graph.getLats();
        lons = graph.getLons();
        this.log = null == log
                ? Log.empty()
                : log;
    }

    public HullRaster getHullRaster() {
        return hullRaster;
    }

    public int[] build(int[] vids, float alpha) {
        return build(vids, alpha, 0);
    }

    /**
     * Builds a concave hull of the vertices set as specified in <code>vids</code>.
     *
     * @param vids specify the vertex IDs for meeting the concave hull
     * @param alpha modifies the shape of the concave hull: 0 will result in a convex hull
     * @param maxSteps limit the steps or zero for no limit
     * @return the vertex IDs of the hull in ring order
     */
    public int[] build(int[] vids, float alpha, int maxSteps) {
        if(maxSteps <= 0) {
            maxSteps = Integer.MAX_VALUE;
        }
        final float GRID_SIZE = 0.01f;
        log.info("Building concave hull of " + Utils.DF(vids.length) + " vertices");
        log.debug("with alpha " + alpha + " and gridSize " + GRID_SIZE);
        long ts = System.currentTimeMillis();

        log.progress("Building initial hull");
        final int [] convexHull = this.convexHull.build(vids);
        // A build stopped by maxSteps leaves segments of its own ring in the queue.
        pq.clear();
        // Zero alpha skips all concave work and returns the convex ring unchanged.
        if(0.0f == alpha) {
            return convexHull;
        }
        log.progress("Building grid");
        hullRaster.build(vids, GRID_SIZE);
        // Sized from the raster's highest vertex id so any vertex id in a grid cell can be used as
        // an index.
        vidSet = new BooleanArray(hullRaster.getMaxVertexId()+1);
        this.alpha = alpha;

        log.progress("Building initial convex ring of segments");
        HullSegment hs = null;
        for(int i=0; i<convexHull.length; i++) {
            final int vid = convexHull[i];
            vidSet.set(vid, true);
            // insertNext returns the new segment, so hs always ends at the last vertex added while
            // the chain stays one ring.
            hs = null == hs ? new HullSegment(vid) : hs.insertNext(vid);
        }

        log.progress("Calculating initial hull priority");
        if(hs != null) {
            for (HullSegment h : hs) {
                final int vs = h.getVertexId();
                final int vt = h.getNext().getVertexId();
                h.setPriority(calcLength(vs, vt));
                pq.add(h);
            }
        }
        log.progress("Building concave hull");

        // Runs until the queue is empty or maxSteps splits have been tried.
        for(int i=0; i < maxSteps && processNext(); i++);

        ts = System.currentTimeMillis() - ts;
        log.note("Concave Hull built in " + Utils.DF(ts / 1000.0) + "s");
        log.progress("Builing Vertex-List of concave hull");
        // Starts at 256 entries, doubles when full (256, 512, 1024, ...) and is trimmed to n at
        // the end.
        int[] concaveHull = new int[256];
        int n = 0;
        if(hs != null) {
            for(HullSegment h : hs) {
                if (concaveHull.length == n){
                    concaveHull = Arrays.copyOf(concaveHull, n * 2);
                }
                concaveHull[n++] = h.getVertexId();
            }
        }
        return Arrays.copyOf(concaveHull, n);
    }

    public HullSegment peekNext() {
        if (pq.isEmpty()) return null;
        return pq.peek();
    }

    /**
     * Returns false only when the queue is empty. A segment shorter than alpha, with no usable
     * vertex, or whose split would cross the ring is dropped for good. Otherwise it is replaced by
     * the two segments s→v and v→t, each queued with its own length.
     */
    private boolean processNext() {
        if (pq.isEmpty()) return false;
        HullSegment hs = pq.remove();
        if(hs.getPriority() < alpha)
            return true;
        int v = fincClosestVertexId(hs);
        // closestVid stays 0 when no vertex is found, so 0 means no candidate.
        if(v <= 0) {
            return true;
        }
        if(probeHullIntersection(hs, v)) {
            return true;
        }
        vidSet.set(v, true);
        final int v1 = hs.getVertexId();
        final int v2 = hs.getNext().getVertexId();
        hs.setPriority(calcLength(v1, v));
        pq.add(hs);
        hs = hs.insertNext(v);
        hs.setPriority(calcLength(v, v2));
        pq.add(hs);
        return true;
    }

    /**
     * Searches raster cells along the segment in bands that widen from 0.01, doubling while
     * nothing is found and depth is below three times the segment length. With length 0.05,
     * maxDepth is 0.15 and depths 0.01, 0.02, 0.04 and 0.08 are tried.
     */
    private int fincClosestVertexId(HullSegment hs) {
        final int sourceId = hs.getVertexId();
        final int targetId = hs.getNext().getVertexId();
        final double y1 = lats[sourceId]; // py
        final double x1 = lons[sourceId]; // px
        final double y2 = lats[targetId]; // qy
        final double x2 = lons[targetId]; // qx
        final float maxDepth = hs.getPriority() * 3.0f;

        int closestVid = 0;
        double minDist = Integer.MAX_VALUE;

        for(float depth = 0.01f; 0 == closestVid && depth < maxDepth; depth *= 2.0f) {
            int[] searchAreaCells = hullRaster.rasterLine(y1, x1, y2, x2, depth);
            for(int i=0; i<searchAreaCells.length; i++) {
                int cellId = searchAreaCells[i];
                int[] vids = hullRaster.getCell(cellId);
                if(null != vids) {
                    for (int j=0; j < vids.length; j++) {
                        int vid = vids[j];
                        if (vidSet.get(vid)) {
                            continue;
                        }
                        final double y3 = lats[vid];
                        final double x3 = lons[vid];
                        final double ay = y2 - y1;
                        final double ax = x2 - x1;
                        final double by = y3 - y1;
                        final double bx = x3 - x1;
                        // The cross product is positive only for points strictly left of the
                        // directed segment s→t. Points on the line or to its right are skipped.
                        final double ccw = ax * by - ay * bx;
                        if (ccw <= 0.0) {
                            continue;
                        }
                        final double aa = ax * ax + ay * ay;
                        final double ab = ax * bx + ay * by;
                        // e is where the point projects onto the segment. With s=(0,0), t=(2,0)
                        // and point (1,1): ab=2, aa=4, e=0.5, the foot is (1,0) and dist is 1.
                        // Points whose foot falls outside the segment are skipped.
                        final double e = ab / aa;
                        if (e < 0.0 || e > 1.0) {
                            continue;
                        }
                        final double y4 = y1 + ay * e;
                        final double x4 = x1 + ax * e;
                        final double dist = StrictMath.hypot(x3-x4, y3-y4);
                        // A candidate must lie within the current band width as well as beat the
                        // best distance so far.
                        if(dist < depth && dist < minDist) {
                            minDist = dist;
                            closestVid = vid;
                        }
                    }
                }
            }
        }
        return closestVid;
    }

    private float calcLength(int v1, int v2) {
        final double y1 = lats[v1];
        final double x1 = lons[v1];
        final double y2 = lats[v2];
        final double x2 = lons[v2];
        return (float) StrictMath.hypot(x2-x1, y2-y1);
    }

    /**
     * Walks the whole ring, including hs itself. Because the bounds are strict, edges that only
     * share an endpoint with the new edges do not count as crossings.
     */
    private boolean probeHullIntersection(HullSegment hs, int v) {
        // check whether (Vs -> Vv) or (Vv -> VT) intersects
        // any hull segment

        final int vs1 = hs.getVertexId();
        final int vt1 = hs.getNext().getVertexId();
        final double ys1 = lats[vs1];
        final double xs1 = lons[vs1];
        final double yv1 = lats[v];
        final double xv1 = lons[v];
        final double yt1 = lats[vt1];
        final double xt1 = lons[vt1];

        for(HullSegment h : hs) {
            final int vs2 = h.getVertexId();
            final int vt2 = h.getNext().getVertexId();
            final double ys2 = lats[vs2];
            final double xs2 = lons[vs2];
            final double yt2 = lats[vt2];
            final double xt2 = lons[vt2];

            if(intersects(xs1, ys1, xv1, yv1, xs2, ys2, xt2, yt2)) {
                return true;
            }
            if(intersects(xv1, yv1, xt1, yt1, xs2, ys2, xt2, yt2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Solves the two lines in parametric form. With (0,0)-(2,2) and (0,2)-(2,0), ua=ub=0.5 gives
     * true. Parallel or collinear segments (denom 0) and contact at an endpoint (ua or ub exactly
     * 0 or 1) give false.
     */
    private static boolean intersects(double l1x1, double l1y1, double l1x2, double l1y2,
                                      double l2x1, double l2y1, double l2x2, double l2y2) {
        double denom  = ((l2y2 - l2y1) * (l1x2 - l1x1)) - ((l2x2 - l2x1) * (l1y2 - l1y1));
        if (denom == 0) {
            return false;
        }
        double ua = (((l2x2 - l2x1) * (l1y1 - l2y1)) - ((l2y2 - l2y1) * (l1x1 - l2x1))) / denom;
        double ub = (((l1x2 - l1x1) * (l1y1 - l2y1)) - ((l1y2 - l1y1) * (l1x1 - l2x1))) / denom;
        return (ua > 0 && ua < 1 && ub > 0 && ub < 1);
    }

}
