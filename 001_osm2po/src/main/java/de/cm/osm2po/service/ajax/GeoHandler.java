/*
 * Answers geocoding requests whose command starts with "fg", plus the "clickCA" debug command, by
 * turning the comma-separated "geocode" request parameter into trimmed arguments and running one
 * of six finders. A bare "fg" picks its finder from the first character of the parameter. handle
 * fetches the graph extensions that finder needs, or returns a "#Graph does not contain ..."
 * message when one is absent. Each finder returns GeoJSON bytes or null, and null becomes
 * "#Nothing found". The log field is set at the start of each handle call and is read by
 * findStreetsByName, so that finder relies on handle having run first.
 */
package de.cm.osm2po.service.ajax;

import com.sun.net.httpserver.Headers;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoJsonBuilder;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Bounding;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.MultiPolygon;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.postp.GeoExtensionBuilderBase;
import de.cm.osm2po.postp.SndExtensionBuilder;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.routing.BndExtension;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.PoiExtension;
import de.cm.osm2po.routing.SndExtension;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;

import java.util.Arrays;
import java.util.Properties;

public class GeoHandler implements ServiceHandler {

    private Log log;

    @Override
    public byte [] handle(String cmd, Config config, Graph graph, Properties request, Headers responseHeaders, ServiceResourcesChecker resourcesChecker) throws Exception {
        log = config.getLog();

        String subCmd = cmd;

        // "clickCA" runs as a coordinate-bounds lookup. Its lat and lon parameters are joined into
        // "lat,lon" and replace any geocode parameter. debugUi later makes findBoundsByCoordinate
        // draw outlines and a marker point.
        boolean debugUi = "clickCA".equals(cmd);
        if (debugUi) {
            subCmd = "fgbc";
            String lat = request.getProperty("lat");
            String lon = request.getProperty("lon");
            request.setProperty("geocode", lat +","+ lon);
        }

        // A null command or one without the "fg" prefix is not handled here and gets null at the
        // end.
        if (subCmd != null && subCmd.startsWith("fg")) {

            // A missing or empty parameter becomes "?". With "fg" that falls to the default fgpn,
            // keeps its one character, and then fails the 3-character minimum with an
            // IllegalArgumentException.
            String geocodeParam = request.getProperty("geocode","?");
            if (0 == geocodeParam.length()) {
                geocodeParam = "?";
            }

            // handle short commands
            if ("fg".equals(subCmd)) {
                // For example, ";52.5,13.4" selects fgbc and leaves "52.5,13.4" once the prefix is
                // stripped.
                switch(geocodeParam.charAt(0)) {
                    case '*':
                        subCmd = "fgpn"; // poi by name
                        break;
                    case ',' :
                        subCmd = "fgpc"; // poi by coordinate
                        break;
                    case ':' :
                        subCmd = "fgbx"; // bounds by index
                        break;
                    case ';' :
                        subCmd = "fgbc"; // bound by coordinate
                        break;
                    case '@' :
                        subCmd = "fgbn"; // bounds by name
                        break;
                    case '~' :
                        subCmd = "fgsn"; // street by name
                        break;
                    default :
                        subCmd = "fgpn"; // poi by name
                }
                // The prefix character is stripped, also an explicit '*' for poi-by-name; a
                // default fgpn without a prefix keeps its first character.
                if (!"fgpn".equals(subCmd) || '*' == geocodeParam.charAt(0)) {
                    geocodeParam = geocodeParam.substring(1);
                }
            }

            // split arguments list
            String geocodes[] = geocodeParam.split(",");
            // Coordinate commands expect two parts, lat then lon. Name commands use the first part
            // as the name and, for fgbn and fgsn, an optional second part as an enclosing bound
            // name. exacts is index-aligned with geocodes.
            boolean[] exacts = new boolean[geocodes.length];
            for (int i = 0; i < geocodes.length; i++) {
                String geocode = geocodes[i].trim();
                // A trailing "$" asks for an exact name match for that argument only. For example,
                // "Ber$" becomes "Ber" with exacts[i] true.
                if (geocode.endsWith("$")) {
                    geocode = geocode.substring(0,geocode.length()-1);
                    exacts[i] = true;
                }
                // Name commands (ending in "n") need at least 3 characters per argument after
                // trimming and removing "$". Other commands need 1.
                int minLen = subCmd.endsWith("n")?3:1;
                if (geocode.length() < minLen) {
                    throw new IllegalArgumentException("At least 3 characters expected: '" + geocode + "'");
                }
                geocodes[i] = geocode;
            }

            byte BND_EXTENSION_CLAZZ = GeoExtensionBuilderBase.EXTENSION_CLAZZ;
            // Bounds and POI extensions share one extension class, so only these configured ids,
            // both defaulting to 0, tell them apart. Byte.valueOf throws when the configured value
            // does not fit a byte.
            byte BND_EXTENSION_ID = Byte.valueOf(config.getProperty("service.ajax.bndExtensionId","0"));
            byte POI_EXTENSION_CLAZZ = GeoExtensionBuilderBase.EXTENSION_CLAZZ;
            byte POI_EXTENSION_ID = Byte.valueOf(config.getProperty("service.ajax.poiExtensionId","0"));

            boolean bndOptional = false;

            SndExtension sex = null;
            // Street search requires the street-name extension. Bounds become optional for it:
            // without them, only its single-argument viewport filter can produce results.
            if (subCmd.equals("fgsn")) {
                bndOptional = true;
                Var ex =  graph.getExtension(SndExtensionBuilder.EXTENSION_ID, SndExtensionBuilder.EXTENSION_CLAZZ);
                if (!(ex instanceof SndExtension)) {
                    return ("#Graph does not contain " + SndExtension.class.getSimpleName()).getBytes();
                }
                sex = (SndExtension) ex;
            }

            BndExtension bex = null;
            // Bounds are required for the fgb* commands but only attempted for fgsn, where bex may
            // stay null.
            if (bndOptional || subCmd.startsWith("fgb")) {
                Var ex = graph.getExtension(BND_EXTENSION_ID, BND_EXTENSION_CLAZZ);
                if (ex instanceof BndExtension) {
                    bex = (BndExtension) ex;
                }
                else if (!bndOptional) {
                    return  ("#Graph does not contain " + BndExtension.class.getSimpleName()).getBytes();
                }
            }

            PoiExtension pex = null;
            if (subCmd.startsWith("fgp")) {
                Var ex = graph.getExtension(POI_EXTENSION_ID, POI_EXTENSION_CLAZZ);
                if (!(ex instanceof PoiExtension)) {
                    return ("#Graph does not contain " + PoiExtension.class.getSimpleName()).getBytes();
                }
                pex = (PoiExtension) ex;
            }

            // Only findStreetsByName applies this box, when it is given a single name.
            Bounding bbox = ServiceHelpers.parseBounding(request);
            byte[] response = null;

            // An "fg"-prefixed command outside these six leaves response null and so yields
            // "#Nothing found".
            if (subCmd.equals("fgbn")) response = this.findBoundsByName(bex, exacts, bbox, geocodes);
            else if (subCmd.equals("fgbc")) response = this.findBoundsByCoordinate(bex, bbox, debugUi, geocodes);
            else if (subCmd.equals("fgbx")) response = this.findBoundsByIndex(bex, bbox, geocodes);
            else if (subCmd.equals("fgsn")) response = this.findStreetsByName(graph, bex, sex, exacts, bbox, geocodes);
            else if (subCmd.equals("fgpn")) response = this.findPoisByName(pex, exacts, geocodes);
            else if (subCmd.equals("fgpc")) response = this.findPoiByCoordinate(pex, exacts, geocodes);

            return null == response ? "#Nothing found".getBytes() : response;
        }

        return null;
    }

    /**
     * Looks up edges by the first name. With one argument it keeps edges whose geometry center
     * lies in bbox. With two it keeps edges whose center lies in any bound matching the second
     * name, and records the first such bound's name under "in". Surviving edge indices are packed
     * to the front of edgeIdxs, and nFound counts them.
     */
    protected byte[] findStreetsByName(Graph graph, BndExtension bex, SndExtension sex, boolean[] exacts, Bounding bbox, String... geocodes) {

        int nFound = 0;
        GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();

        if (null != geocodes && 0 < geocodes.length) {

            // sex is non-null here because handle returned early for fgsn without it.
            int edgeIdxs[] = sex.findByName(geocodes[0], exacts[0]);

            // only check edges inside of bounding box
            VarString edgeBoundsNames[] = null;
            if (null != edgeIdxs) {
                edgeBoundsNames = new VarString[edgeIdxs.length];
                if (1 == geocodes.length) {
                    log.warn("StreetFinder uses viewport " + bbox);
                    for (int i = 0; i < edgeIdxs.length; i++) {
                        LatLons coords = graph.lookupGeometry(edgeIdxs[i]);
                        if (bbox.contains(coords.center())) {
                            // The write position nFound never passes i, so unread entries are
                            // never overwritten. For example, [5,9,12] with only 9 and 12 inside
                            // becomes [9,12,12] with nFound 2.
                            edgeIdxs[nFound++] = edgeIdxs[i];
                        }
                    }
                }
                else {
                    // only check edges inside of bounds
                    int ids[] = null == bex ? null : bex.findByName(geocodes[1], exacts[1]);
                    // Without a bounds extension or any bound matching the name, nBounds is 0 and
                    // every edge is dropped.
                    int nBounds =  null == ids ? 0 : ids.length;
                    MultiPolygon bounds[] = new MultiPolygon[nBounds];
                    for (int i = 0; i < nBounds; i++) {
                        bounds[i] = bex.findByIndex(ids[i]);
                    }
                    for (int i = 0; i < edgeIdxs.length; i++) {
                        LatLon center = graph.lookupGeometry(edgeIdxs[i]).center();
                        for (int j = 0; j < nBounds; j++) {
                            if (bounds[j].contains(center.getLat(), center.getLon())) {
                                edgeIdxs[nFound] = edgeIdxs[i];
                                edgeBoundsNames[nFound] = bounds[j].getName();
                                nFound++;
                                break;
                            }
                        }
                    }
                }
            }

            // The output is capped at the first 10000 matching edges in lookup order.
            if (nFound > 10000) {
                log.warn("Too many edges found. Showing the first 10000");
                nFound = 10000;
            }

            for (int i = 0; i < nFound; i++) {
                int edgeIdx = edgeIdxs[i];
                // In the single-argument case edgeBoundsNames was never filled, so "in" is null
                // for every feature.
                fc.addLine(graph.lookupGeometry(edgeIdx))
                        .with("name", graph.lookupEdgeName(edgeIdx))
                        .with("index", edgeIdx)
                        .with("in", edgeBoundsNames[i]);
            }
        }
        return nFound > 0 ? fc.flush().getBytes() : null;
    }


    /**
     * Finds bounds matching the first name. When more than one matches and a second name is given,
     * it keeps only those lying inside a larger bound matching that second name. Each part polygon
     * of each result becomes its own feature, so a three-part bound yields three features sharing
     * the same index and osmid. bex is non-null because handle requires it for fgbn.
     */
    protected byte[] findBoundsByName(BndExtension bex, boolean[] exacts, Bounding bbox, String... geocodes) {

        boolean foundAny = false;
        GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();


        if (null != geocodes && 0 < geocodes.length) {

            int ids[] = bex.findByName(geocodes[0], exacts[0]);
            int nBounds = null == ids ? 0 : ids.length;
            MultiPolygon bounds[] = new MultiPolygon[nBounds];
            for(int i = 0; i < nBounds; i++) {
                bounds[i] = bex.findByIndex(ids[i]);
            }

            // A single match is kept as-is, even when the second name matches nothing. If
            // narrowing leaves nothing, the method returns null.
            if (bounds.length > 1 && geocodes.length > 1) {
                ids = bex.findByName(geocodes[1], exacts[1]);
                nBounds = null == ids ? 0 : ids.length;
                MultiPolygon bounds2[] = new MultiPolygon[nBounds];
                for(int i = 0; i < nBounds; i++) {
                    bounds2[i] = bex.findByIndex(ids[i]);
                }
                bounds = matchPolygons(bounds, bounds2);
            }

            // Ordering comes from MultiPolygon's natural order, which it must define whenever two
            // or more bounds remain.
            Arrays.sort(bounds);

            for (int i = 0; i < bounds.length; i++) {

                foundAny = true;

                MultiPolygon plgs = bounds[i];

                for (LatLons[] plg : plgs.getPolygons()) {

                    fc.addPoly(plg)
                            .with("color", colorForBoundsClazz(plgs.getClazz()))
                            .with("name", plgs.getName())
                            .with("clazz", plgs.getClazz())
                            .with("lat", LatLon.latOf(plgs.getCentroid()))
                            .with("lon", LatLon.lonOf(plgs.getCentroid()))
                            .with("osmid", plgs.getId())
                            .with("index", plgs.getIndex());

                }
            }
        }
        return foundAny ? fc.flush().getBytes() : null;
    }

    /**
     * Parses the first argument as a bound index and ignores any further arguments. Non-numeric
     * input propagates a NumberFormatException; for example, ":12" reaches here as "12". An
     * unknown index returns null.
     */
    protected byte[] findBoundsByIndex (BndExtension gex, Bounding bbox, String... geocodes) {

        GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();

        MultiPolygon plgs = gex.findByIndex(Integer.parseInt(geocodes[0].trim()));

        if (null == plgs) {
            return null;
        }

        for (LatLons[] plg: plgs.getPolygons()) {
            fc.addPoly(plg)
                    .with("color", "gray")
                    .with("name", plgs.getName())
                    .with("clazz", plgs.getClazz())
                    .with("lat", LatLon.latOf(plgs.getCentroid()))
                    .with("lon", LatLon.lonOf(plgs.getCentroid()))
                    .with("size", plgs.getAreaSize())
                    .with("osmid", plgs.getId())
                    .with("index", plgs.getIndex());
        }
        return fc.flush().getBytes();
    }

    /**
     * Requires exactly two arguments, lat and lon; any other count returns null. Returns every
     * bound containing the point, sorted, with each part polygon as a feature; debug mode draws
     * them as lines instead of areas.
     */
    protected byte[] findBoundsByCoordinate(BndExtension gex, Bounding bbox, boolean debugUi, String... geocodes) {

        boolean foundAny = false;
        GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();
        if (null != geocodes && 2 == geocodes.length) {

            double lat = Double.parseDouble(geocodes[0].trim());
            double lon = Double.parseDouble(geocodes[1].trim());

            MultiPolygon[] polygons = gex.findByCoordinate(lat, lon);
            Properties props = new Properties();

            // The sort and loop assume findByCoordinate returns an array rather than null.
            Arrays.sort(polygons);

            for (int i = 0; i < polygons.length; i++) {

                foundAny = true;
                MultiPolygon plgs = polygons[i];

                if (debugUi) {
                    // Each key combines the clazz with the bound's name, for example "Clazz-56". A
                    // later bound of the same clazz in sorted order overwrites the earlier name.
                    props.setProperty("Clazz"+plgs.getClazz(), plgs.getName().toString());
                }

                for (LatLons[] plg: plgs.getPolygons()) {
                    (debugUi ? fc.addLines(plg) : fc.addPoly(plg))
                            .with("color", colorForBoundsClazz(plgs.getClazz()))
                            .with("name", plgs.getName())
                            .with("clazz", plgs.getClazz())
                            .with("lat", LatLon.latOf(plgs.getCentroid()))
                            .with("lon", LatLon.lonOf(plgs.getCentroid()))
                            .with("size", plgs.getAreaSize())
                            .with("osmid", plgs.getId())
                            .with("index", plgs.getIndex());
                }
            }

            // The red marker is added regardless of matches, but when no bound contains the point
            // foundAny stays false and the whole collection is discarded.
            if (debugUi) {
                fc.addPoint(new LatLon(lat, lon))
                        .with("color", "red")
                        .with("name", Utils.roundE5(lat) + "," + Utils.roundE5(lon))
                        .with(props);
            }

        }
        return foundAny ? fc.flush().getBytes() : null;
    }

    /**
     * Maps bound clazz codes to display colors; any unlisted code gets black.
     */
    protected static String colorForBoundsClazz(byte clazz) {
        switch (clazz) {
            case -60 : return "gray";
            case -58 : return "blue";
            case -57 : return "gray";
            case -56 : return "red";
            case -55 : return "orange";
            case -54 : return "green";
            case -52 : return "blue";
            default: return "black";
        }
    }

    /**
     * Keeps, in the original order, each plgs1 entry whose centroid lies inside some plgs2 entry
     * of strictly larger area. The strict comparison stops a bound matched by both names from
     * qualifying through itself. For example, three candidates with two inside larger bounds give
     * a result of length 2.
     */
    protected MultiPolygon[] matchPolygons(MultiPolygon[] plgs1, MultiPolygon[] plgs2) {
        MultiPolygon plgs[] = new MultiPolygon[plgs1.length];
        int n = 0;
        for (int i = 0; i < plgs1.length; i++) {
            // getCentroid yields one encoded coordinate, decoded here with setCoord and elsewhere
            // with latOf and lonOf.
            LatLon centroid1 = new LatLon().setCoord(plgs1[i].getCentroid());
            for (int j = 0; j < plgs2.length; j++) {
                if (plgs2[j].contains(centroid1.getLat(), centroid1.getLon())) {
                    if (plgs2[j].getAreaSize() > plgs1[i].getAreaSize()) {
                        plgs[n++] = plgs1[i];
                        break;
                    }
                }
            }
        }
        return Arrays.copyOf(plgs, n);
    }

    /**
     * Only the first argument is searched; extra arguments are ignored. Each hit becomes a
     * labelled point feature with its own coordinates.
     */
    protected byte[] findPoisByName(PoiExtension pex, boolean[] exacts, String... geocodes) {

        boolean foundAny = false;
        GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();

        if (null != geocodes && 0 < geocodes.length) {

            int ids[] = pex.findByName(geocodes[0], exacts[0]);
            int nPois = null == ids ? 0 : ids.length;

            for (int i = 0; i < nPois; i++) {

                foundAny = true;
                OsmNode poi = pex.findByIndex(ids[i]);

                fc.addPoint(poi)
                        .with("name", poi.getName())
                        .with("color", "darkblue")
                        .with("pointsize", 14)
                        .with("label", poi.getName())
                        .with("clazz", poi.getClazz())
                        .with("lat", poi.getLat())
                        .with("lon", poi.getLon())
                        .with("osmid", poi.getId());
            }
        }
        return foundAny ? fc.flush().getBytes() : null;
    }

    /**
     * Requires exactly two arguments, lat and lon. Returns a single feature rather than a
     * collection: the point sits at the queried coordinate, while the nearest POI's coordinates
     * and the distance to it go into the properties.
     */
    protected byte[] findPoiByCoordinate(PoiExtension pex, boolean[] exacts, String... geocodes) {

        if (null != geocodes && 2 == geocodes.length) {

            double lat = Double.parseDouble(geocodes[0].trim());
            double lon = Double.parseDouble(geocodes[1].trim());

            OsmNode poi = pex.findByCoordinate(lat, lon);

            if (null != poi) {

                double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());

                return new GeoJsonBuilder().pointFeature(new LatLon(lat, lon))
                    .with("name", poi.getName())
                    .with("color", "blue")
                    .with("dist", Utils.DF(dist)  + " km")
                    .with("clazz", poi.getClazz())
                    .with("lat", poi.getLat())
                    .with("lon", poi.getLon())
                    .with("osmid", poi.getId())
                    .flush().getBytes();
            }
        }
        // A wrong argument count or no nearby POI gives null, which handle reports as "#Nothing
        // found".
        return null;
    }
}
