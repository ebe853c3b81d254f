/*
 * Solves a travelling salesman tour over the stops listed in the 'tsp' parameter and returns the
 * tour's road geometry as CSV or GeoJSON. Each stop is inserted into a per-request overlay graph,
 * and a cost matrix of routes between all stops is built. A solver class, taken from the request,
 * then the config, then the default, reorders the tour over the matrix entries. The matrix then
 * supplies the path for each leg of the tour; these are concatenated and translated into overlay
 * edges for writing.
 */
package de.cm.osm2po.service.ajax;

import com.sun.net.httpserver.Headers;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.tsp.TspDefaultMatrix;
import de.cm.osm2po.tsp.TspDefaultSolver;
import de.cm.osm2po.tsp.TspSolver;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

/**
 * Solve a TSP (Travelling Salesman Problem).
 * Reads the stops from the 'tsp' parameter and returns the tour route.
 *
 */
public class TspHandler implements ServiceHandler {

    @Override
    public byte[] handle(String cmd, Config config, Graph graph, Properties request, Headers responseHeaders, ServiceResourcesChecker resourcesChecker) throws Exception {

        byte[] response = null;
        boolean isGeoJson = "geojson".equals(request.getProperty("format"));
        
        Log log = config.getLog();

        if ("ft".equals(cmd)) {
            resourcesChecker.checkResources();
            // This is only the buffer's starting capacity; tours span several legs, so it is twice
            // the size used for a single route.
            int baosSize = isGeoJson ? 4194304 : 262144;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(baosSize);

            @SuppressWarnings("unused") float heuristicFactor = (float) ServiceHelpers.parseDoubleProperty(request, "heuristicFactor", 0d);

            // Routing Problem 
            float maxCost = (float) ServiceHelpers.parseDoubleProperty(request, "maxCost", 0d);
            // Zero or an absent maxCost means no limit on the cost of each matrix route.
            if (maxCost == 0) {
                maxCost = Float.MAX_VALUE;
            }
            
            // Wrap to OverlayGraph
            OverlayGraph overlayGraph = new OverlayGraph(graph);

            // Extract Nodes/Stops from Request
            String[] strNodes = request.getProperty("tsp", "").split(",");
            int nVertices = strNodes.length;
            int vertexIds[] = new int[strNodes.length];
            boolean ovlMode = false;
            for (int i = 0; i < strNodes.length; i++) {
                // Every stop is parsed in overlay-aware mode and inserted, so stops may lie
                // between vertices. vertexIds[i] keeps the overlay id of the i-th stop in request
                // order.
                OverlayNode overlayNode = overlayGraph.insertNode( ServiceHelpers.parseNode(graph, strNodes[i].trim(), true, false ) );
                // ovlMode becomes true as soon as any single stop is not on an existing vertex.
                ovlMode |= ! overlayNode.isOnVertex();
                vertexIds[i] = overlayNode.getId();
            }
            
            if(ovlMode) {
                log.debug("OverlayNodes present");
            }
            
            // A list that ends where it starts, such as "a,b,c,a", is a ring. Its last id is
            // dropped, leaving three stops, and the ring flag later asks the matrix for a closed
            // tour.
            boolean isRing = vertexIds[0] == vertexIds[nVertices-1];
            if(isRing) {
                vertexIds = Arrays.copyOf(vertexIds, nVertices-1);
            }
            
            int tspN = nVertices-2;
            
            // Creating Score Matrix (routes between all nodes!)
            
            log.info("TSP ["+tspN+"] Creating Matrix "+Utils.DF(new Date()));
            
            TspDefaultMatrix tspMatrix = new TspDefaultMatrix();
            
            // The matrix is built on the overlay graph only when some stop lies off a vertex;
            // otherwise the plain graph is enough.
            if(ovlMode) {
                tspMatrix.build(overlayGraph, vertexIds, maxCost, log, request);
            } else {
                tspMatrix.build(graph, vertexIds, maxCost, log, request);
            }

            // Solve TSP using a solver from the request, the config or the default solver
            
            String tspSolverClassName = request.getProperty("tsp.solver.class");
            if(null==tspSolverClassName) {
                tspSolverClassName = config.getProperty("tsp.solver.class", TspDefaultSolver.class.getName());
            }
            // The named class must be loadable through the config and assignable to TspSolver, or
            // asSubclass throws.
            TspSolver tspSolver = config.loadClass(tspSolverClassName).asSubclass(TspSolver.class).newInstance();
            
            log.note("TSP ["+tspN+"] Solving Tour using "+ tspSolver.getClass().getSimpleName());

            tspSolver.init(tspMatrix, request, log);
            
            // Start with the initial tour over all matrix entries
            int[] tour = tspMatrix.createFullMatrixTour(isRing);
            
            // A false result from solveTour is treated as no tour found, and the request fails
            // with a service error.
            boolean improved = tspSolver.solveTour(tour);
            if( ! improved ) {
                throw new ServiceException(ErrorEnum.ERR_TSP_NOT_FOUND);
            } 
            
            // Get tour paths
            
            int[][] paths = tspMatrix.getTourPaths(tour);
            
            double sumLength = 0, sumTime = 0;
            // Tour entries are indexes into vertexIds, and path i runs from tour[i] to tour[i+1],
            // so the tour must hold one more entry than there are paths.
            for(int i=0; i<paths.length; i++) {
                int sourceId = vertexIds[tour[i]  ];
                int targetId = vertexIds[tour[i+1]];
                // Leg lengths and times come from the overlay graph even when the matrix was built
                // on the plain graph.
                double length = overlayGraph.calcPathLength(paths[i]);
                double time = overlayGraph.calcPathTime(paths[i]);
                sumLength += length;
                sumTime += time;
                log.debug("P["+i+"] from "+sourceId+" to "+targetId+" : "+Utils.DF(length)+"km "+Utils.DF(time)+"h" );
            }
            
            // Concat tour paths
            
            int[] path = ArrayUtils.intArrayConcat(paths);
            
            // Translate to OverlayGraph
            
            OverlayEdge[] route = overlayGraph.translatePath(path);
            
            // Write out route geometry
            
            if(isGeoJson) {
                RoutingResultWriter.writePathAsFeatureCollection(baos, graph, route);
            } else {
                RoutingResultWriter.writePathAsCsv(baos, graph, route);
            }
            
            log.note("TSP ["+tspN+"] Order : "+Arrays.toString(tour));
            log.note("TSP ["+tspN+"] Total : "+Utils.DF(sumLength)+"km "+Utils.DF(sumTime)+"h");
            
            response = baos.toByteArray();
        }

        return response;
    }

}
