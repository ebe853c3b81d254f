package de.cm.osm2po.model;

/**
 * An axis-parallel bounding box in degrees, given by two corners or spanned by a list of points,
 * that tells whether points or point lists lie inside it.
 */
public class Bounding {

	public Bounding(double lat1, double lon1, double lat2, double lon2) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * The box spanned by all points of the list.
	 */
	public Bounding(LatLons latLons) {
		throw new UnsupportedOperationException("[C]");
	}

	public boolean contains(LatLon latLon) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * Whether the points of the list lie inside this box.
	 */
	public boolean contains(LatLons latLons) {
		throw new UnsupportedOperationException("[C]");
	}
}
