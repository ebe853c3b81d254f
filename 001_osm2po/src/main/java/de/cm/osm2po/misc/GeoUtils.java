package de.cm.osm2po.misc;

import de.cm.osm2po.model.LatLon;

/**
 * Geometry on geographic coordinates in degrees: distances, segment intersection and points on a
 * great circle.
 */
public class GeoUtils {

	/**
	 * Distance in kilometers between two points.
	 */
	public static double calcDistance(double lat1, double lon1, double lat2, double lon2) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * A cheap planar estimate of the distance between two points, used as routing heuristic.
	 */
	public static double calcDistanceEuklidCoarse(double lat1, double lon1, double lat2, double lon2) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * Intersection of the line from (x1,y1) to (x2,y2) with the line from (x3,y3) to (x4,y4),
	 * x being the longitude and y the latitude; null if they do not intersect. The poly-ring split
	 * of {@link de.cm.osm2po.model.LatLons} passes false as the flag.
	 */
	public static LatLon intersection(double x1, double y1, double x2, double y2, double x3, double y3,
			double x4, double y4, boolean flag) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * The point at the given fraction (0 to 1) of the great circle from the first to the second
	 * point.
	 */
	public static LatLon computeGreatCircleLineFraction(double lat1, double lon1, double lat2, double lon2,
			double fraction) {
		throw new UnsupportedOperationException("[C]");
	}
}
