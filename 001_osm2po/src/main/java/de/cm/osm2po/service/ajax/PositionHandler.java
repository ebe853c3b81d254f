/*
 * Answers two position commands on a Graph. "fv" returns the nearest vertex to a lat/lon, and "fo"
 * snaps the point onto the nearest edge through an OverlayNode. Each result is written as a
 * GeoJSON point when format is "geojson", otherwise as CSV, into a byte buffer. Both commands
 * throw a ServiceException when nothing is found, and any other command yields null.
 */
package de.cm.osm2po.service.ajax;

import com.sun.net.httpserver.Headers;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

public class PositionHandler implements ServiceHandler {

    @Override
    public byte[] handle(String cmd, Config config, Graph graph, Properties request, Headers responseHeaders, ServiceResourcesChecker checker) throws Exception {

        byte response[] = null;

        boolean isGeoJson = "geojson".equals(request.getProperty("format"));

        // find closest vertex
        if ("fv".equals(cmd)) {

            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);

            // A missing lat or lon defaults to 0.
            double vLat = ServiceHelpers.parseDoubleProperty(request, "lat", 0);
            double vLon = ServiceHelpers.parseDoubleProperty(request, "lon", 0);

            // Wraps out-of-range input instead of clamping it. For example, lon 190 gives
            // (190+3780)%360-180 = -170, and lat 95 gives (95+1890)%180-90 = -85. The offsets keep
            // the dividend positive for inputs above -3780 and -1890, since Java's % keeps the
            // dividend's sign.
            vLon = (vLon + 3600 + 180) % 360 - 180;
            vLat = (vLat + 1800 + 90) % 180 - 90;

            int minId = graph.findClosestVertexId((float) vLat, (float) vLon);

            // Ids below 1 count as not found, so valid vertex ids start at 1.
            if (minId < 1) {
                throw new ServiceException(ErrorEnum.ERR_CLOSEST_VERTEX_NOT_FOUND);
            }

            // The response reports the vertex's stored position rounded to 7 decimals, not the
            // requested point.
            vLat = Utils.roundE7(graph.getLats()[minId]);
            vLon = Utils.roundE7(graph.getLons()[minId]);

            if (isGeoJson) {
                RoutingResultWriter.writeVertexAsFeaturePoint(baos, minId, vLon, vLat);
            }
            else {
                RoutingResultWriter.writeVertexAsCsv(baos, minId, vLon, vLat);
            }

            response = baos.toByteArray();
        }

        // find closest position on edge
        else if ("fo".equals(cmd)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);

            double vLat = ServiceHelpers.parseDoubleProperty(request, "lat", 0);
            double vLon = ServiceHelpers.parseDoubleProperty(request, "lon", 0);
            // Unlike "fv", these coordinates are not wrapped before snapping.
            OverlayNode overlayNode = new OverlayNode((float)vLat, (float)vLon);

            if (!overlayNode.snap(graph, null)) {
                throw new ServiceException(ErrorEnum.ERR_CLOSEST_VERTEX_NOT_FOUND);
            }

            if (isGeoJson) {
                RoutingResultWriter.writeOverlayNodeAsFeaturePoint(baos, overlayNode);
            }
            else {
                RoutingResultWriter.writeOverlayNodeAsCsv(baos, overlayNode);
            }

            response = baos.toByteArray();
        }

        return response;
    }
}
