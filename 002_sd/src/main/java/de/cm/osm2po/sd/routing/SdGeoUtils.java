package de.cm.osm2po.sd.routing;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.model.LatLon;

/**
 * Geometry helpers of the compact graph: a coordinate packed into one long, spherical mercator
 * (EPSG:900913) conversions, lengths and angles. Coordinates are packed as the core's LatLon packs
 * them, since SdGraphBuilder copies the core graph's geometries unchanged.
 */
public class SdGeoUtils {

	/** Half the circumference of the earth in spherical mercator meters. */
	private static final double MERCATOR_MAX = 20037508.342789244;

	public static long toCoord(double lat, double lon) {
		return LatLon.toCoord(lat, lon);
	}

	public static double latOf(long coord) {
		return LatLon.latOf(coord);
	}

	public static double lonOf(long coord) {
		return LatLon.lonOf(coord);
	}

	/**
	 * Angle in degrees of the direction from coord1 to coord2: clockwise from north, -180 to 180,
	 * e.g. 90 for east and -90 for west. Measured in spherical mercator, which keeps angles.
	 */
	public static double calcTurnAngle(long coord1, long coord2) {
		// atan2(dx, dy) rather than (dy, dx) measures clockwise from north: north gives 0, east
		// 90.
		double dx = EPSG_4326_TO_900913_Lon(lonOf(coord2)) - EPSG_4326_TO_900913_Lon(lonOf(coord1));
		double dy = EPSG_4326_TO_900913_Lat(latOf(coord2)) - EPSG_4326_TO_900913_Lat(latOf(coord1));
		return Math.toDegrees(Math.atan2(dx, dy));
	}

	/**
	 * Length of the polyline in kilometers.
	 */
	public static double calcLengthKm(long[] coords) {
		double km = 0;
		for (int i = 1; i < coords.length; i++) {
			// Summed segment by segment, so fewer than two points give 0.
			km += GeoUtils.calcDistance(latOf(coords[i - 1]), lonOf(coords[i - 1]), latOf(coords[i]),
					lonOf(coords[i]));
		}
		return km;
	}

	public static double EPSG_4326_TO_900913_Lat(double lat) {
		// Mercator y in degrees, ln(tan(45 + lat / 2)), then scaled to meters; 0 at the equator.
		double y = Math.log(Math.tan((90 + lat) * Math.PI / 360)) / (Math.PI / 180);
		return y * MERCATOR_MAX / 180;
	}

	public static double EPSG_4326_TO_900913_Lon(double lon) {
		return lon * MERCATOR_MAX / 180;
	}

	public static double EPSG_900913_TO_4326_Lat(double y) {
		double lat = y / MERCATOR_MAX * 180;
		// Inverse of EPSG_4326_TO_900913_Lat: 2 * atan(exp(y)) - 90 degrees.
		return 180 / Math.PI * (2 * Math.atan(Math.exp(lat * Math.PI / 180)) - Math.PI / 2);
	}

	public static double EPSG_900913_TO_4326_Lon(double x) {
		return x / MERCATOR_MAX * 180;
	}

}
