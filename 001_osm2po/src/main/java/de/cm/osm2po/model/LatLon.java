package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A geographic point in degrees. A point also travels packed into a single long (see
 * {@link #toCoord(double, double)}, {@link #latOf(long)}, {@link #lonOf(long)}), the form that
 * {@link LatLons} stores.
 */
public class LatLon implements Var<LatLon> {

	public LatLon() {
	}

	public LatLon(double lat, double lon) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * Packs a latitude and longitude into one long.
	 */
	public static long toCoord(double lat, double lon) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * Latitude of a coordinate packed by {@link #toCoord(double, double)}.
	 */
	public static double latOf(long coord) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * Longitude of a coordinate packed by {@link #toCoord(double, double)}.
	 */
	public static double lonOf(long coord) {
		throw new UnsupportedOperationException("[C]");
	}

	public double getLat() {
		throw new UnsupportedOperationException("[C]");
	}

	public double getLon() {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * This point as one packed long.
	 */
	public long getCoord() {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * Sets this point from a packed long and returns this.
	 */
	public LatLon setCoord(long coord) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[C]");
	}

	@Override
	public LatLon readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[C]");
	}
}
