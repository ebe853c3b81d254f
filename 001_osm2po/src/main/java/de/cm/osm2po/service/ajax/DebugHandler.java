/*
 * Answers debug requests from a map client by choosing a routine from the command name and
 * returning its output as bytes. Most routines take a clicked latitude and longitude and find the
 * closest vertex or edge, or the edges of one level nearby. They write these as a feature
 * collection to a ByteArrayOutputStream, which handle then turns into the response. Two other
 * commands return the hull stages of the whole graph as GeoJSON, or the vertices of one class as
 * CSV. A lookup that finds nothing throws ServiceException with an error code.
 */
package de.cm.osm2po.service.ajax;

import com.sun.net.httpserver.Headers;

import de.cm.osm2po.Config;
import de.cm.osm2po.hull.ConcaveHull;
import de.cm.osm2po.hull.ConvexHull;
import de.cm.osm2po.hull.HullSegment;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoJsonBuilder;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.postp.MlgExtensionBuilder;
import de.cm.osm2po.primitives.VarByteArray;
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

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

public class DebugHandler implements ServiceHandler {

	public byte[] handle(String cmd, Config config, Graph graph, Properties request,
			Headers responseHeaders, ServiceResourcesChecker resourcesChecker) throws Exception {

		// Stays null for a command not listed below, so such a request gets a null response, while
		// "click" gets an empty array.
		byte[] response = null;

		Log log = config.getLog();

		if("click".equals(cmd)){
			response = new byte[]{};
		}else if("clickCS".equals(cmd)){
			float lat = (float)ServiceHelpers.parseDoubleProperty(request, "lat", 0);
			float lon = (float)ServiceHelpers.parseDoubleProperty(request, "lon", 0);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			debugVertex(baos, graph, lat, lon);
			response = baos.toByteArray();
		}else if("clickAS".equals(cmd)){
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			float lat = (float)ServiceHelpers.parseDoubleProperty(request, "lat", 0);
			float lon = (float)ServiceHelpers.parseDoubleProperty(request, "lon", 0);
			debugEdge(baos, graph, log, lat, lon);
			response = baos.toByteArray();
		}else if("clickA".equals(cmd)){
			// parseDoubleProperty falls back to 0 when the value is missing, and the int cast cuts
			// off the fraction, so 2.9 becomes 2 steps.
			int maxSteps = (int)ServiceHelpers.parseDoubleProperty(request, "debugValue", 0);
			response = debugExpansion(maxSteps, graph, log);
		}else if("clickC".equals(cmd)){
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			// The byte cast wraps values outside -128..127, so a debugValue of 130 becomes level
			// -126.
			byte level = (byte)ServiceHelpers.parseDoubleProperty(request, "debugValue", 0);
			float lat = (float)ServiceHelpers.parseDoubleProperty(request, "lat", 0);
			float lon = (float)ServiceHelpers.parseDoubleProperty(request, "lon", 0);
			debugLevel(baos, graph, log, lat, lon, level);
			response = baos.toByteArray();
		} else if("gp".equals(cmd)){
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			// With no "clazz" parameter the class is -128; a value that is not an integer in byte
			// range makes Byte.parseByte throw NumberFormatException.
			byte clazz = Byte.parseByte(request.getProperty("clazz", String.valueOf(-128)));
			int[] vids = graph.findVerticesByClazz(clazz);
			baos = new ByteArrayOutputStream(65536);
			RoutingResultWriter.writeVerticesAsCsv(baos, graph, vids);
			response = baos.toByteArray();
		}
		return response;
	}

	// Intended for debugging only

	private void debugEdge(OutputStream os, Graph graph, Log log, float lat, float lon) throws Exception {
		OverlayNode tp = new OverlayNode(lat,lon);
		// When snap succeeds, tp lies either exactly on a vertex or somewhere on one edge; both
		// cases are handled below.
		if(tp.snap(graph,null)){
			log.debug(tp.toString());
			OverlayEdge[] overlayEdges = new OverlayEdge[0];
			if(tp.isOnVertex()){
				int[] edgeIdxs = graph.findOutgoingEdges(tp.getId());
				overlayEdges = OverlayGraph.translatePath(graph, edgeIdxs);
			} else {
				// Off a vertex, the snapped edge is split at tp into source-to-tp and tp-to-target
				// pieces; if either piece is null, the empty array is passed to the writer
				// instead.
				int edgeIdx = tp.getEdgeIdx();
				int sourceId = graph.getEdgeSourceIds()[edgeIdx];
				int targetId = graph.getEdgeTargetIds()[edgeIdx];
				OverlayNode ndSource = new OverlayNode(sourceId);
				OverlayNode ndTarget = new OverlayNode(targetId);
				OverlayEdge overlayEdgeIn = OverlayNode.createOverlayEdge(graph, ndSource, tp);
				OverlayEdge overlayEdgeOut = OverlayNode.createOverlayEdge(graph, tp, ndTarget);
				if(overlayEdgeIn != null && overlayEdgeOut != null) {
					overlayEdges = new OverlayEdge[]{ overlayEdgeIn, overlayEdgeOut};
				}
			}
			RoutingResultWriter.writePathAsFeatureCollection(os, graph, overlayEdges);
		} else { // !tp.snap
			throw new ServiceException(ErrorEnum.ERR_CLOSEST_OVERLAYNODE_NOT_FOUND);
		}

	}

	private void debugVertex(OutputStream os, Graph graph, float lat, float lon) throws Exception {
		int fromVertexIdx = graph.findClosestVertexId(lat,lon);
		// Ids below 1 count as not found, which matches debugExpansion using vertex ids from 1
		// upward.
		if(fromVertexIdx < 1){
			throw new ServiceException(ErrorEnum.ERR_CLOSEST_VERTEX_NOT_FOUND);
		}
		int[] edges = graph.findOutgoingEdges(fromVertexIdx);
		RoutingResultWriter.writePathAsFeatureCollection(os, graph, edges);
	}

	private void debugLevel(OutputStream os, Graph graph, Log log, float lat, float lon, byte level) throws Exception {
		// The per-edge levels come from the multi-level extension; a graph built without it has
		// none, and the client gets a line starting with '#' instead of GeoJSON.
		VarByteArray vba = (VarByteArray) graph.getExtension(MlgExtensionBuilder.ID_MASK_BASE, MlgExtensionBuilder.EXTENSION_CLAZZ);
		if(null == vba){
			os.write("#Graph does not contain MultiLevels".getBytes());
		} else {
			byte[] edgeLevels = vba.getBytes();
			// Starts with room for 4096 edges, doubles whenever it fills, and is trimmed to the n
			// matches at 327.
			int[] edges = new int[4*1024];
			int n = 0;
			// The search radius grows with the level: level 0 searches 1024, level 3 searches
			// 4096, in the units findCloseEdges takes.
			for(int edgeIdx : graph.findCloseEdges(lat, lon, (level+1)*1024)){
				// edgeLevels holds one byte per edge index, so only edges whose level equals the
				// requested one are kept.
				if(edgeLevels[edgeIdx] == level){
					if(n == edges.length) {
						edges = Arrays.copyOf(edges, n*2);
					}
					edges[n++] = edgeIdx;
				}
			}
			log.debug(Utils.DF(n)+" Streets on level "+level+" found");
			edges = Arrays.copyOf(edges, n);
			if(n > 0){
				RoutingResultWriter.writePathAsFeatureCollection(os, graph, edges);
			} else {
				os.write(("#No street on level "+level+" found").getBytes());
			}
		}
	}

	/**
	 * Expansions for the Concave Hull debugging client.
	 * @param maxSteps
	 * @param graph
	 * @param log
	 * @return GeoJson bytes
	 * @throws Exception
	 */
	private byte[] debugExpansion(int maxSteps, Graph graph, Log log) throws Exception {

		float[] lats = graph.getLats();
		float[] lons = graph.getLons();
		// Index 0 of the coordinate arrays is skipped, so with 5 entries vids becomes {1,2,3,4}.
		int[] vids = new int[lats.length-1];
		for(int i=1; i<lats.length; i++){
			vids[i-1] = i;
		}

		float minLat = graph.getMinLat();
		float minLon = graph.getMinLon();
		float maxLat = graph.getMaxLat();
		float maxLon = graph.getMaxLon();

		// boundingRect

		LatLons boundingRect = new LatLons()
		.append(new LatLon(minLat, minLon))
		.append(new LatLon(minLat, maxLon))
		.append(new LatLon(maxLat, maxLon))
		.append(new LatLon(maxLat, minLon))
		.append(new LatLon(minLat, minLon));

		// convexHull

		ConvexHull convexHull = new ConvexHull(graph, log);
		int[] convexPoints = convexHull.build(vids);
		LatLons convexLatLons = vertexIdsToRing(convexPoints, lats, lons);

		// concaveHull

		ConcaveHull concaveHull = new ConcaveHull(graph, log);
		// The client's debugValue is passed as the step limit, together with the fixed 0.05f, so
		// each request can show the hull at a different step.
		int[] concavePoints = concaveHull.build(vids, 0.05f, maxSteps);
		LatLons concaveLatLons = vertexIdsToRing(concavePoints, lats, lons);

		// nextSegment

		LatLons nextSegment = new LatLons();
		int[] nextRasterCells = new int[]{};
		// peekNext gives the segment to be handled after the last step, or null when none is left;
		// then the red line stays empty and no raster cells are drawn.
		HullSegment hsNext = concaveHull.peekNext();
		if(hsNext != null){
			nextSegment = hsNext.toLine(lats, lons);
			// Computes the raster cells that the next segment crosses, from its start vertex to
			// its successor's vertex, with 0.01f passed to rasterLine.
			nextRasterCells = concaveHull.getHullRaster().rasterLine(hsNext.getVertexId(), hsNext.getNext().getVertexId(), 0.01f);
		}

		// geojson

		GeoJsonBuilder geoJson = new GeoJsonBuilder();
		// Features go out in this order: concave hull, convex hull, bounding box, next segment,
		// then one green rectangle per raster cell.
		GeoJsonBuilder.FeatureCollection fc = geoJson.featureCollection()
				.addLine(concaveLatLons).with("color", "blue").with("name", "ConcaveHull").endWith()
				.addLine(convexLatLons).with("color", "black").with("name", "ConvexHull").endWith()
				.addLine(boundingRect).with("color", "gray").with("name", "BoundingBox").endWith()
				.addLine(nextSegment).with("color", "red").with("name", "NextSegment").endWith();

		for(int i=0; i<nextRasterCells.length; i++){
			LatLons rect = concaveHull.getHullRaster().toRect(nextRasterCells[i]);
			fc.addLine(rect).with("color", "green");
		}

		return geoJson.flush().getBytes();
	}

	private LatLons vertexIdsToRing(int[] vids, float[] lats, float[] lons) {
		// closes the ring by repeating the first vertex at the end
		LatLons ring = new LatLons();
		// For vids {4,7,9} the loop runs i = 0..3 and the ring is 4, 7, 9, 4; an empty vids makes
		// the modulo throw ArithmeticException.
		for(int i=0; i<=vids.length; i++){
			int vid = vids[i % vids.length];
			ring.append(new LatLon(lats[vid], lons[vid]));
		}
		return ring;
	}
}
