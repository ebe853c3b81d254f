package de.cm.osm2po.sd.routing;

/**
 * Geometry helpers of the compact graph: a coordinate packed into one long, spherical mercator
 * (EPSG:900913) conversions, lengths and angles.
 */
public class SdGeoUtils {

	public static long toCoord(double lat, double lon) {
		throw new UnsupportedOperationException("[L]");
	}

	public static double latOf(long coord) {
		throw new UnsupportedOperationException("[L]");
	}

	public static double lonOf(long coord) {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * Angle in degrees of the direction from coord1 to coord2.
	 */
	public static double calcTurnAngle(long coord1, long coord2) {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * Length of the polyline in kilometers.
	 */
	public static double calcLengthKm(long[] coords) {
		throw new UnsupportedOperationException("[L]");
	}

	public static double EPSG_4326_TO_900913_Lat(double lat) {
		throw new UnsupportedOperationException("[L]");
	}

	public static double EPSG_4326_TO_900913_Lon(double lon) {
		throw new UnsupportedOperationException("[L]");
	}

	public static double EPSG_900913_TO_4326_Lat(double y) {
		throw new UnsupportedOperationException("[L]");
	}

	public static double EPSG_900913_TO_4326_Lon(double x) {
		throw new UnsupportedOperationException("[L]");
	}

}
