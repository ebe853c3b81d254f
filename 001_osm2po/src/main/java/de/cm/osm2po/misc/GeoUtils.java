package de.cm.osm2po.misc;

import de.cm.osm2po.model.LatLon;

/**
 * Geometry on geographic coordinates in degrees: distances, segment intersection and points on a
 * great circle. The earth is a sphere of 6371 km radius.
 */
public class GeoUtils {

	private static final double EARTH_RADIUS_KM = 6371.0;
	/**
	 * About 111.19 km per degree of latitude.
	 */
	private static final double KM_PER_DEGREE = EARTH_RADIUS_KM * Math.PI / 180.0;

	/**
	 * Distance in kilometers between two points (great circle, haversine formula).
	 */
	public static double calcDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double sinLat = Math.sin(dLat / 2);
		double sinLon = Math.sin(dLon / 2);
		double a = sinLat * sinLat
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinLon * sinLon;
		// Rounding can push sqrt(a) just above 1, where asin would give NaN; min caps it.
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}

	/**
	 * A cheap planar estimate of the distance between two points in kilometers, used as routing
	 * heuristic: the longitude difference is shrunk by the cosine of the mean latitude.
	 */
	public static double calcDistanceEuklidCoarse(double lat1, double lon1, double lat2, double lon2) {
		double dy = lat2 - lat1;
		// Longitude degrees shrink towards the poles; at latitude 60 one counts as half a latitude
		// degree.
		double dx = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		return Math.sqrt(dx * dx + dy * dy) * KM_PER_DEGREE;
	}

	/**
	 * Intersection of the line from (x1,y1) to (x2,y2) with the line from (x3,y3) to (x4,y4),
	 * x being the longitude and y the latitude; null if they do not intersect. With infinite false
	 * both are segments and the point must lie on both, ends included; with true they are endless
	 * lines, which meet unless parallel. The poly-ring split of
	 * {@link de.cm.osm2po.model.LatLons} passes false as infinite.
	 */
	public static LatLon intersection(double x1, double y1, double x2, double y2, double x3, double y3,
			double x4, double y4, boolean infinite) {
		double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
		// A zero determinant means the lines are parallel or collinear, overlapping segments
		// included.
		if (0 == d) {
			return null;
		}
		// t is the fraction along the first line, u along the second; the point itself is taken
		// from t.
		double t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / d;
		double u = ((x1 - x3) * (y1 - y2) - (y1 - y3) * (x1 - x2)) / d;
		if (!infinite && (t < 0 || t > 1 || u < 0 || u > 1)) {
			return null;
		}
		return new LatLon(y1 + t * (y2 - y1), x1 + t * (x2 - x1));
	}

	/**
	 * The point at the given fraction (0 to 1) of the great circle from the first to the second
	 * point.
	 */
	public static LatLon computeGreatCircleLineFraction(double lat1, double lon1, double lat2, double lon2,
			double fraction) {
		double phi1 = Math.toRadians(lat1);
		double lambda1 = Math.toRadians(lon1);
		double phi2 = Math.toRadians(lat2);
		double lambda2 = Math.toRadians(lon2);
		double delta = calcDistance(lat1, lon1, lat2, lon2) / EARTH_RADIUS_KM;
		// For equal points sin(delta) is zero and the weights below would divide by it.
		if (0 == delta) {
			return new LatLon(lat1, lon1);
		}
		// Interpolation weights: fraction 0 gives a = 1 and b = 0, the first point; fraction 1
		// gives the second.
		double a = Math.sin((1 - fraction) * delta) / Math.sin(delta);
		double b = Math.sin(fraction * delta) / Math.sin(delta);
		double x = a * Math.cos(phi1) * Math.cos(lambda1) + b * Math.cos(phi2) * Math.cos(lambda2);
		double y = a * Math.cos(phi1) * Math.sin(lambda1) + b * Math.cos(phi2) * Math.sin(lambda2);
		double z = a * Math.sin(phi1) + b * Math.sin(phi2);
		double lat = Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)));
		double lon = Math.toDegrees(Math.atan2(y, x));
		return new LatLon(lat, lon);
	}
}
