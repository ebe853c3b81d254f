package de.cm.osm2po.model;

/**
 * An axis-parallel bounding box in degrees, given by two corners or spanned by a list of points,
 * that tells whether points or point lists lie inside it. Points on the border are inside.
 */
public class Bounding {

	private double minLat;
	private double minLon;
	private double maxLat;
	private double maxLon;

	public Bounding(double lat1, double lon1, double lat2, double lon2) {
		// Corners may come in any order; min and max sort them so contains needs only four
		// comparisons.
		minLat = Math.min(lat1, lat2);
		maxLat = Math.max(lat1, lat2);
		minLon = Math.min(lon1, lon2);
		maxLon = Math.max(lon1, lon2);
	}

	/**
	 * The box spanned by all points of the list.
	 */
	public Bounding(LatLons latLons) {
		// Start inverted so the first point sets all four bounds; an empty list leaves min above
		// max, and then the box contains no point.
		minLat = minLon = Double.MAX_VALUE;
		maxLat = maxLon = -Double.MAX_VALUE;
		for (int i = 0; i < latLons.getSize(); i++) {
			long coord = latLons.getCoord(i);
			double lat = LatLon.latOf(coord);
			double lon = LatLon.lonOf(coord);
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}
	}

	public boolean contains(LatLon latLon) {
		return contains(latLon.getLat(), latLon.getLon());
	}

	/**
	 * Whether all points of the list lie inside this box; false for an empty list.
	 */
	public boolean contains(LatLons latLons) {
		int n = latLons.getSize();
		for (int i = 0; i < n; i++) {
			long coord = latLons.getCoord(i);
			if (!contains(LatLon.latOf(coord), LatLon.lonOf(coord))) {
				return false;
			}
		}
		return n > 0;
	}

	private boolean contains(double lat, double lon) {
		return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
	}

	@Override
	public String toString() {
		return "[" + minLat + "," + minLon + " " + maxLat + "," + maxLon + "]";
	}
}
