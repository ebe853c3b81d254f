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

	/** Degrees are packed as integers of this many units per degree (7 decimal places). */
	private static final double SCALE = 1E7;

	double lat;
	double lon;

	public LatLon() {
	}

	public LatLon(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * Packs a latitude and longitude into one long: the latitude in units of 1E-7 degrees as the
	 * upper 32 bits, the longitude likewise as the lower 32 bits. Long.MIN_VALUE, the marker of
	 * {@link LatLons#splitAtPolyRing}, would be a latitude of -214.7 degrees and is never a point.
	 */
	public static long toCoord(double lat, double lon) {
		// Steps of 1E-7 degree: lat 52.5 gives 525000000. An int holds up to 2147483647, so every
		// latitude and longitude fits; finer digits are rounded off.
		long y = Math.round(lat * SCALE);
		long x = Math.round(lon * SCALE);
		// The mask keeps a negative longitude's sign bits out of the latitude half: lon -1.0 gives
		// x = -10000000, which unmasked would set all upper 32 bits.
		return (y << 32) | (x & 0xFFFFFFFFL);
	}

	/**
	 * Latitude of a coordinate packed by {@link #toCoord(double, double)}.
	 */
	public static double latOf(long coord) {
		// The arithmetic shift and the int cast give back the signed latitude.
		return ((int) (coord >> 32)) / SCALE;
	}

	/**
	 * Longitude of a coordinate packed by {@link #toCoord(double, double)}.
	 */
	public static double lonOf(long coord) {
		// The cast keeps the low 32 bits, read as signed.
		return ((int) coord) / SCALE;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	/**
	 * This point as one packed long.
	 */
	public long getCoord() {
		return toCoord(lat, lon);
	}

	/**
	 * Sets this point from a packed long and returns this.
	 */
	public LatLon setCoord(long coord) {
		this.lat = latOf(coord);
		this.lon = lonOf(coord);
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeLong(getCoord());
	}

	@Override
	public LatLon readFromStream(InStream inStream) {
		return setCoord(inStream.readLong());
	}

	@Override
	public String toString() {
		return "(" + lat + " " + lon + ")";
	}
}
