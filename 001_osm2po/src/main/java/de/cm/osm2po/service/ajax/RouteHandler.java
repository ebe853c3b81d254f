/*
 * Answers one routing request on the given graph and returns the encoded result as bytes: a single
 * route, the vertices the router visited, or a concave hull around them. The router class is
 * chosen from the config by id, and both endpoints are inserted into a per-request overlay graph
 * wrapping the graph. That way the router can search from points that may not lie on existing
 * vertices. Output is CSV or GeoJSON, chosen by the 'format' parameter, and timings and result
 * sizes are written to the config's log.
 */
package de.cm.osm2po.service.ajax;

import com.sun.net.httpserver.Headers;

import de.cm.osm2po.Config;
import de.cm.osm2po.hull.ConcaveHull;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.MultiTargetRouter;
import de.cm.osm2po.routing.OverlayAware;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.routing.SingleTargetRouter;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Properties;

public class RouteHandler implements ServiceHandler {

    @Override
    public byte[] handle(String cmd, Config config, Graph graph, Properties request, Headers responseHeaders, ServiceResourcesChecker resourcesChecker) throws Exception {

        byte[] response = null;
        boolean isGeoJson = "geojson".equals(request.getProperty("format"));

        Log log = config.getLog();

        // fr returns the route, fx the visited vertices, and fh a hull around them; any other
        // command falls through and the method returns null.
        if ("fr".equals(cmd) || "fx".equals(cmd) || "fh".equals(cmd)) {
            resourcesChecker.checkResources();
            // This only sets the buffer's starting capacity (2 MiB for GeoJSON, 128 KiB for CSV);
            // the stream grows beyond it when the output is larger.
            int baosSize = isGeoJson ? 2097152 : 131072;
            ByteArrayOutputStream baos = new ByteArrayOutputStream( baosSize );

            float maxCost = (float) ServiceHelpers.parseDoubleProperty(request, "maxCost", 0d);
            // A missing or zero maxCost means no cost limit, so Float.MAX_VALUE is passed to the
            // router instead of 0, which would stop the search at once.
            if (maxCost == 0) {
                maxCost = Float.MAX_VALUE;
            }
            @SuppressWarnings("unused") float heuristicFactor = (float) ServiceHelpers.parseDoubleProperty(request, "heuristicFactor", 0d);
            @SuppressWarnings("unused") float localityFactor = (float) ServiceHelpers.parseDoubleProperty(request, "localityFactor", 0d);

            boolean showVisited = "fx".equals(cmd);
            boolean showHull = "fh".equals(cmd);

            String strSource = request.getProperty("source", "0");
            String strTarget = request.getProperty("target", "0");

            int routerId = (int) ServiceHelpers.parseDoubleProperty(request, "routerId", 0);
            
            // A lookup that yields null, such as an id with no configured router, is reported as a
            // service error rather than failing later on a null router.
            Class<? extends SingleTargetRouter> routerClass = config.getRouterClasses().get(routerId);
            if(null==routerClass) {
                throw new ServiceException(ErrorEnum.ERR_ROUTER_NOT_FOUND,routerId);
            }
            SingleTargetRouter router = routerClass.newInstance();
            // Whether the router implements OverlayAware is passed on when the endpoints are
            // parsed.
            boolean isOverlayRouter = router instanceof OverlayAware;

            OverlayNode ndSource = ServiceHelpers.parseNode(graph, strSource, isOverlayRouter, true);
            OverlayNode ndTarget = ServiceHelpers.parseNode(graph, strTarget, isOverlayRouter, false);

            // A fresh overlay graph is built for each request, so the inserted source and target
            // nodes never touch the shared graph.
            OverlayGraph ol = new OverlayGraph(graph);
            int sourceId = ol.insertNode(ndSource).getId();
            int targetId = ol.insertNode(ndTarget).getId();
            
            // The source and target can end up with the same overlay id, for example when both
            // points resolve to the same vertex; that is rejected before routing starts.
            if(sourceId == targetId) {
                throw new ServiceException(ErrorEnum.ERR_SOURCE_TARGET_EQUAL);
            }
            
            router.setLog(log);

            int[] path;
            long t1 = System.currentTimeMillis();
            log.info("Routing from " + sourceId + " to " + targetId + " using "+ router.getClass().getSimpleName() +" " + Utils.DF(new Date(t1)));
            // The router returns an array of ids that translatePath and the length and time sums
            // work on, or null when no route within maxCost exists.
            path = router.findPath(ol, sourceId, targetId, maxCost, request);
            
            long t2 = System.currentTimeMillis();
            log.note("Route calculated in: " + ((t2 - t1) / 1000.0) + "s");

            // In fx and fh modes the path is not checked for null, because only the router's
            // visited set is used.
            if ( ! (showHull || showVisited) ) {
                if (null == path) {
                    log.warn("Route not found");
                    throw new ServiceException(ErrorEnum.ERR_ROUTE_NOT_FOUND);
                }
                
                OverlayEdge[] route = ol.translatePath(path);
                
                if(isGeoJson) {
                    RoutingResultWriter.writePathAsFeatureCollection(baos, graph, route);
                } else {
                    RoutingResultWriter.writePathAsCsv(baos, graph, route);
                }
                
                // The segment count is the length of the raw path array, taken before it is
                // translated into overlay edges.
                int nSegs = path.length;

                double length = ol.calcPathLength(path);
                double time = ol.calcPathTime(path);

                long t3 = System.currentTimeMillis();
                log.debug("Geometry created in: " + ((t3 - t2) / 1000.0) + "s");
                log.note("Segments:" + Utils.DF(nSegs) + " Dist:" + Utils.DF(length)+"km" + " Time:" + Utils.DF(time)+"h");
            } else {
                int[] visited = router.getVisited();
                
                log.note("Number of visited Vertices: " + Utils.DF(visited.length));
                
                if(showHull) {
                    // At least three visited vertices are needed to build a hull; fewer are
                    // reported with the TSP error code that ErrorEnum provides.
                    if(visited.length < 3) {
                        throw new ServiceException(ErrorEnum.ERR_TSP_TOO_FEW_STATIONS);
                    }
                    // hullAlpha defaults to 0 when the request omits it and is passed unchanged to
                    // ConcaveHull.build, which returns the hull vertices that replace the visited
                    // list.
                    float alpha = (float) ServiceHelpers.parseDoubleProperty(request, "hullAlpha", 0d);
                    visited = new ConcaveHull(graph,log).build(visited, alpha);
                    
                    log.note("Number of Hull Points: " + Utils.DF(visited.length));
                }
                
                // CSV always lists plain vertices. GeoJSON writes a polygon for a hull, a feature
                // collection with per-vertex costs when the router is a MultiTargetRouter, and a
                // MultiPoint otherwise.
                if(!isGeoJson) {
                    RoutingResultWriter.writeVerticesAsCsv(baos, graph, visited);
                } else if(showHull) {
                    RoutingResultWriter.writeVerticesAsPolygon(baos, graph, visited);
                } else {
                    if(!(router instanceof MultiTargetRouter)) {
                        RoutingResultWriter.writeVerticesAsMultiPoint(baos, graph, visited);
                    } else {
                        MultiTargetRouter mtr = (MultiTargetRouter)router;
                        // The costs array runs parallel to visited, so costs[i] holds the router's
                        // cost for the vertex visited[i].
                        float[] costs = new float[visited.length];
                        for(int i=0; i<visited.length; i++) {
                            costs[i] = mtr.getCost(visited[i]);
                        }
                        RoutingResultWriter.writeVerticesAsFeatureCollection(baos, graph, visited, costs);
                    }
                }

                long t3 = System.currentTimeMillis();
                log.debug("Geometry created in: " + ((t3 - t2) / 1000.0) + "s");
            }
            response = baos.toByteArray();
        }

        return response;
    }

}
