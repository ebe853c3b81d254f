/*
 * Keeps a growable list of coordinates, each packed into one long through LatLon, with storage
 * that can hold more entries than size says are in use. Lists are built by appending, joining at
 * shared end points, cropping or dividing a line into equal steps. Planar geometry (area,
 * centroid, ray-cast contains) treats lon as x and lat as y, while lengths come from GeoUtils.
 * splitAtPolyRing and calcLengthInsidePolyRingKm share one convention: a Long.MIN_VALUE entry
 * marks a switch between outside and inside a polygon ring, and toString shows it as NULL.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List of coordinates
 * 
 */
public final class LatLons implements Var<LatLons> {

	/**
	 * Backing array, null until first filled; after growth or crop it can be longer than size, and
	 * every loop here stops at size, so the extra slots are ignored.
	 */
	private long[] coords;
	/**
	 * Count of valid entries at the front of coords.
	 */
	private int size;

	public LatLons() {
	}

	/**
	 * A null array gives an empty list.
	 */
	public LatLons(final LatLon[] latlons) {
		if (null != latlons) {
			for (int i = 0; i < latlons.length; i++) {
				append(latlons[i]);
			}
		}
	}

	public void clear() {
		coords = null;
		size = 0;
	}

	public int getSize() {
		return size;
	}

	/**
	 * An empty list that was never appended to gives an empty copy.
	 */
	public final LatLons copy() {
		LatLons copy = new LatLons();
		// Copying only size entries drops spare capacity from the copy.
		copy.coords = null == this.coords ? null : Arrays.copyOf(this.coords, size);
		copy.size = size;
		return copy;
	}

	public final long[] getCoords() {
		if (null == coords) {
			return null;
		}
		// Trims capacity so the returned length equals size, but the array returned is the
		// internal one, so a caller's writes change this list and the next append has to grow it
		// again.
		if (size != coords.length) {
			coords = Arrays.copyOf(coords, size);
		}
		return coords;
	}

	public final LatLon[] toLatLonArray() {
		if (null == coords) {
			return null;
		}
		LatLon[] latlons = new LatLon[size];
		for (int i = 0; i < size; i++) {
			latlons[i] = new LatLon().setCoord(coords[i]);
		}
		return latlons;
	}

	public final long getCoord(int idx) {
		return coords[idx];
	}

	public final LatLon getLatLon(int idx) {
		return new LatLon().setCoord(coords[idx]);
	}
	
	/**
	 * Cuts off the coords from position newSize on (inclusive) and returns them
	 * as a new list, or null if there is nothing to cut off.
	 * @param newSize
	 * @return
	 */
	public final LatLons crop(final int newSize) {
		// Example: size 5 and crop(3) returns the entries at 3 and 4 and leaves size 3; the
		// backing array keeps its length.
		if (newSize >= size) {
			return null;
		}
		final int nCropped = this.size - newSize;
		final long[] croppedCoords = new long[nCropped];
		System.arraycopy(coords, newSize, croppedCoords, 0, nCropped);
		this.size = newSize;
		return new LatLons().setCoords(croppedCoords);
	}

	/**
	 * Returns n+1 points from c0 to c1 in n equal steps of lat and lon, e.g. n=2 gives c0, the
	 * midpoint and c1; the points are reached by repeated addition, so the last one may differ
	 * from c1 by rounding.
	 */
	public static final LatLons partitionLine(LatLon c0, LatLon c1, final int n) {

		final double dy = c1.getLat() - c0.getLat();
		final double dx = c1.getLon() - c0.getLon();

		final double dty = dy / n;
		final double dtx = dx / n;

		double y = c0.getLat();
		double x = c0.getLon();

		final LatLons c = new LatLons().append(y, x);

		for (int i = 1; i <= n; i++) {
			y += dty;
			x += dtx;
			c.append(y, x);
		}

		return c;
	}

	public final boolean concat(final LatLons latLons, final boolean allowReverse) {
		if (null == latLons) {
			return false;
		}

		// Uses getCoords so cc.length equals the other list's size; a null array counts as empty.
		long[] cc = latLons.getCoords();

		final int n = null == cc ? 0 : cc.length;
		if (0 == n) {
			return false;
		}

		// Nothing to join to yet, so this list takes a copy of the other one.
		if (0 == this.size) {
			this.coords = Arrays.copyOf(cc, n);
			this.size = n;
			return true;
		}

		final long c = this.coords[this.size - 1];

		// The other list ends where this one ends, so its reversed copy starts there; e.g. this
		// [A,B] and other [C,B] become [A,B,C]. The reversal works on a copy because getCoords
		// hands out the argument's own array.
		if (allowReverse && (cc[n - 1] == c)) {
			cc = Arrays.copyOf(cc, n);
			for (int x = 0, y = n - 1; x < y; x++, y--) {
				final long tmp = cc[x];
				cc[x] = cc[y];
				cc[y] = tmp;
			}
		}

		// The shared point cc[0] is skipped so the junction appears once; e.g. [A,B] plus [B,C]
		// gives size 2+2-1=3.
		if (cc[0] == c) {
			int newSize = this.size + n - 1;
			this.coords = Arrays.copyOf(this.coords, newSize);
			System.arraycopy(cc, 1, this.coords, this.size, n - 1);
			this.size = newSize;
			return true;
		}

		// Lists that do not meet end to start leave this list unchanged.
		return false;
	}
	
	/**
	 * Reverses in place and returns this for chaining.
	 */
	public final LatLons reverse() {
		for (int x = 0, y = size - 1; x < y; x++, y--) {
			final long tmp = coords[x];
			coords[x] = coords[y];
			coords[y] = tmp;
		}
		return this;
	}

	public final boolean isRing() {
		if (size < 3) {
			return false;
		}
		return (coords[0] == coords[size - 1]);
	}

	public final int findLastRing() {
		if (size < 3) {
			return -1;
		}
		final long lastCoord = coords[size - 1];
		// Starting at size-3 skips the neighbour at size-2, so a returned index i gives a closed
		// run coords[i..size-1] of at least three entries; [A,B,C,A] gives 0 and [X,A,A] gives -1.
		for (int i = size - 3; i >= 0; i--) {
			if (coords[i] == lastCoord) {
				return i;
			}
		}
		return -1;
	}

	public final double calcLengthKm() {
		long coord1;
		long coord2;
		double l = 0;
		// Sums GeoUtils.calcDistance over each consecutive pair; fewer than two points give 0.
		for (int i = 1; i < size; i++) {
			coord1 = coords[i - 1];
			coord2 = coords[i];
			final double lat1 = LatLon.latOf(coord1), lon1 = LatLon.lonOf(coord1);
			final double lat2 = LatLon.latOf(coord2), lon2 = LatLon.lonOf(coord2);
			l += GeoUtils.calcDistance(lat1, lon1, lat2, lon2);
		}
		return l;
	}

	/**
	 * Reads the output of splitAtPolyRing: each Long.MIN_VALUE entry flips between outside and
	 * inside, starting outside, and only segments walked while inside are summed. Markers never
	 * become coord1, so a segment joins the real points on either side of a marker. Example [P,
	 * MIN, Q, R, MIN, S]: P-Q and Q-R count, R-S does not.
	 */
	public final double calcLengthInsidePolyRingKm() {
		boolean inside = false;
		double l = 0;

		long coord1 = coords[0];
		long coord2;
		for (int i = 1; i < size; i++) {
			coord2 = coords[i];
			if (Long.MIN_VALUE == coord2) {
				inside = !inside;
			} else {
				if (inside) {
					final double lat1 = LatLon.latOf(coord1), lon1 = LatLon.lonOf(coord1);
					final double lat2 = LatLon.latOf(coord2), lon2 = LatLon.lonOf(coord2);
					l += GeoUtils.calcDistance(lat1, lon1, lat2, lon2);
				}
				coord1 = coord2;
			}
		}
		return l;
	}

	/**
	 * Order points by distance from a given start point
	 * @param lat
	 * @param lon
	 */
	public final void orderByDistanceTo(final double lat, final double lon) {
		if (size < 2) {
			return;
		}
		// Selection sort: each pass swaps the nearest remaining point into slot i, so the cost
		// grows with the square of size; the strict test keeps the first of equally near points.
		for (int i = 0; i < size - 1; i++) {			
			double minDist = Double.MAX_VALUE;
			int minJ = -1;
			for (int j = i; j < size; j++) {
				double lat2 = LatLon.latOf(coords[j]);
				double lon2 = LatLon.lonOf(coords[j]);
				final double dist = GeoUtils.calcDistance(lat, lon, lat2, lon2);
				if (dist < minDist) {
					minJ = j;
					minDist = dist;
				}
			}
			long tmp = coords[i];
			coords[i] = coords[minJ];
			coords[minJ] = tmp;
		}
	}

	/**
	 * Adopts the given array itself with size equal to its length, so later changes to that array
	 * show through; null empties the list.
	 */
	public final LatLons setCoords(final long[] coords) {
		this.coords = coords;
		if (null == coords) {
			this.size = 0;
		} else {
			this.size = this.coords.length;
		}
		return this;
	}

	public final LatLons setCoords(final LatLon[] latLons) {
		if (null == latLons) {
			this.coords = null;
			this.size = 0;
		} else {
			this.size = latLons.length;
			this.coords = new long[this.size];
			for (int i = 0; i < this.size; i++) {
				this.coords[i] = latLons[i].getCoord();
			}
		}
		return this;
	}

	public final LatLons append(final double lat, final double lon) {
		this.append(new LatLon(lat, lon));
		return this;
	}

	public final LatLons append(final LatLon latLon) {
		this.append(latLon.getCoord());
		return this;
	}
	
	/**
	 * Capacity starts at 10 and doubles when full, so the 11th append grows it to 20.
	 */
	public final LatLons append(final long coord) {
		if (null == this.coords) {
			this.coords = new long[10];
		}
		if (this.coords.length == this.size) {
			this.coords = Arrays.copyOf(this.coords, this.coords.length * 2);
		}
		this.coords[this.size++] = coord;
		return this;
	}

	// Signed planar area (shoelace formula)
	public final double area() {
		// Counterclockwise rings give a positive value. Example lon/lat square
		// (0,0),(1,0),(1,1),(0,1): terms 0+1+1+0 over 2 give 1. The wraparound pair (last, first)
		// closes the ring and adds nothing when the ring repeats its first point.
		double area = 0;
		for (int i = 0; i < size; i++) {
			int j = (i + 1) % size;
			area += LatLon.lonOf(coords[i]) * LatLon.latOf(coords[j]);
			area -= LatLon.lonOf(coords[j]) * LatLon.latOf(coords[i]);
		}
		area /= 2.0;
		return area;
	}

	/**
	 * Approximates the center of a planar polygon.
	 */
	public final LatLon centroid() {
	    double cx = 0;
	    double cy = 0;      
	    double area = area();
	    double factor = 0;
	    // Each edge's cross term weights the sum of its end points; the totals are then divided by
	    // 6 times the signed area, so the sign from orientation cancels out.
	    for (int i = 0; i < size; i++) {
	        int j = (i + 1) % size;
	        factor = (LatLon.lonOf(coords[i]) * LatLon.latOf(coords[j])
	                - LatLon.lonOf(coords[j]) * LatLon.latOf(coords[i]));
	        cx += (LatLon.lonOf(coords[i]) + LatLon.lonOf(coords[j])) * factor;
	        cy += (LatLon.latOf(coords[i]) + LatLon.latOf(coords[j])) * factor;
	    }
	    area *= 6;
	    factor = 1 / area;
	    cx *= factor;
	    cy *= factor;
		return new LatLon(cy, cx);
	}
	
	public final LatLon center() {
		// Plain average of the stored points; a ring that repeats its first point counts it twice.
		double lat = 0;
		double lon = 0;
		for (int i = 0; i < size; i++) {
			lat += LatLon.latOf(coords[i]);
			lon += LatLon.lonOf(coords[i]);
		}
		lat /= size;
		lon /= size;
		return new LatLon(lat, lon);
	}
	
	// Even-odd ray casting test against the ring formed by 'this'.
	public final boolean contains(final double lat, final double lon) {
		// j trails i and starts at the last point, so the edge from the last point back to the
		// first is tested too.
		int i, j = size - 1;
		boolean oddNodes = false;
		long coordi, coordj;
		double lati, loni, latj, lonj;
		for (i = 0; i < size; i++) {
			coordi = coords[i];
			coordj = coords[j];
			lati = LatLon.latOf(coordi);
			loni = LatLon.lonOf(coordi);
			latj = LatLon.latOf(coordj);
			lonj = LatLon.lonOf(coordj);
			// Only edges spanning the point's latitude count, which also keeps horizontal edges
			// out of the division; the crossing's longitude must lie east of the point.
			if (((lati > lat) != (latj > lat))
					&& (lon < (lonj - loni) * (lat - lati) / (latj - lati) + loni)) {
				oddNodes = !oddNodes;
			}
			j = i;
		}
		return oddNodes;
	}

	/**
	 * Check if one or all coords of 'latLons' are inside the poly-ring formed by 
	 * 'this' LatLons.
	 * 
	 * @param latLons
	 * @param fully False: One coord inside 'this' is enough. True: All from 'latLons' must be inside.
	 * @return true, if fully==false and one from 'latLons' lies inside, or fully==true and all from 'latLons' lie inside     
	 */
	public final boolean contains(final LatLons latLons, final boolean fully) {
		// A null or empty argument gives false even when fully is true.
		if ((null != latLons) && (0 != latLons.size))  {
			for(int i = 0; i<latLons.size; i++) {
				long coord = latLons.coords[i];
				if (contains(LatLon.latOf(coord), LatLon.lonOf(coord))) {
					if (!fully) {
						return true;
					}
				} else if (fully) {
					return false;
				}
			}
			// Reached only after the whole loop: with fully, every point was inside; without it,
			// none was.
			return fully;
		}
		return false;
	}
	
	@Override
	public final void writeToStream(final OutStream outStream) {
		// Writes only the size entries in use, as raw longs after a variable-length count.
		VarNum.writeUnsigned(this.size, outStream);
		for (int i = 0; i < size; i++) {
			outStream.writeLong(coords[i]);
		}
	}

	@Override
	public final LatLons readFromStream(InStream inStream) {
		this.size = (int) VarNum.readUnsigned(inStream);
		// The array is sized exactly to the count read and replaces any earlier content.
		this.coords = new long[this.size];
		for (int i = 0; i < size; i++) {
			coords[i] = inStream.readLong();
		}
		return this;
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object obj) {
		// A null or non-LatLons argument is not equal.
		if (!(obj instanceof LatLons)) {
			return false;
		}
		LatLons that = (LatLons) obj;
		if (null == that) {
			return false;
		}
		if (this == that) {
			return true;
		}
		if (this.size != that.size) {
			return false;
		}
		for (int i = 0; i < size; i++) {
			if (this.coords[i] != that.coords[i]) {
				return false;
			}
		}
		return true;
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode() {
		// Over the same 'size' coords that equals compares.
		int hash = 1;
		for (int i = 0; i < size; i++) {
			hash = 31 * hash + Long.hashCode(coords[i]);
		}
		return hash;
	}
	
	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder(4096);
		long coord;
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				sb.append(',');
			}
			coord = coords[i];
			// Markers set by splitAtPolyRing.
			if (Long.MIN_VALUE == coord) {
				sb.append("NULL");
			} else {
				sb.append('(');
				sb.append(LatLon.latOf(coord));
				sb.append(' ');
				sb.append(LatLon.lonOf(coord));
				sb.append(')');
			}
		}
		return sb.toString();
	}

	public final int[] getZoneIds(final int zoneSize) {
		List<int[]> zonesList = new ArrayList<int[]>();
		long coord1, coord2;
		// Collects the zones each segment passes through, then concatenates them and removes
		// duplicates.
		for (int i = 1; i < size; i++) {
			coord1 = coords[i - 1];
			coord2 = coords[i];
			final double lat1 = LatLon.latOf(coord1), lon1 = LatLon.lonOf(coord1);
			final double lat2 = LatLon.latOf(coord2), lon2 = LatLon.lonOf(coord2);
			zonesList.add(ZoneUtils.raytraceZones(lat1, lon1, lat2, lon2, zoneSize));
		}
		return ArrayUtils.intArrayDistinct(ArrayUtils.intArrayConcat(ArrayUtils.intArrayListToArray2D(zonesList)));
	}
	
	/**
	 * Returns a new list: this line with each crossing of poly's edges inserted and followed by a
	 * Long.MIN_VALUE marker, plus a marker after the first point when poly contains it;
	 * calcLengthInsidePolyRingKm reads the result. This list must hold at least one point.
	 */
	public final LatLons splitAtPolyRing(final LatLons poly) {
		LatLons result = new LatLons();
		LatLons polyIsecs = new LatLons();
		long lastIsec = Long.MIN_VALUE;
		long coord1;
		long coord2;
		long isec;
		result.append(coords[0]);
		if (poly.contains(LatLon.latOf(coords[0]), LatLon.lonOf(coords[0]))) {
			lastIsec = coords[0];
			result.append(Long.MIN_VALUE);
		}
		for (int i = 1; i < size; i++) {
			coord1 = coords[i - 1];
			coord2 = coords[i];
			final double lat1 = LatLon.latOf(coord1), lon1 = LatLon.lonOf(coord1);
			final double lat2 = LatLon.latOf(coord2), lon2 = LatLon.lonOf(coord2);
			// Such a segment adds neither crossings nor its end point to the result.
			if ((Math.abs(lon2 - lon1) > 180) || (Math.abs(lat2 - lat1) > 90)) {
				// Dateline crossing 
				continue;
			}
			polyIsecs.clear();
			// Only consecutive pairs of poly are tested, so the closing edge counts only when poly
			// repeats its first point at its end.
			for (int j = 1; j < poly.size; j++) {
				final double lat3 = LatLon.latOf(poly.coords[j - 1]), lon3 = LatLon
						.lonOf(poly.coords[j - 1]);
				final double lat4 = LatLon.latOf(poly.coords[j]), lon4 = LatLon
						.lonOf(poly.coords[j]);
				final LatLon isecLatLon = GeoUtils.intersection(lon1, lat1, lon2, lat2, lon3, lat3,
						lon4, lat4, false);
				if (null != isecLatLon) {
					polyIsecs.append(isecLatLon);
				}
			}
			// Sorting from the segment's start inserts crossings in travel order.
			if (polyIsecs.size > 1) {
				polyIsecs.orderByDistanceTo(lat1, lon1);
			}
			for (int j = 0; j < polyIsecs.size; j++) {
				isec = polyIsecs.coords[j];
				// A crossing equal to the previous one, e.g. a poly vertex found by both of its
				// edges, is added once.
				if (lastIsec != isec) {
					result.append(isec).append(Long.MIN_VALUE); // new seg
					lastIsec = isec;
				}
			}
			// Skips the end point when it is itself the last crossing, so it is not listed twice.
			if (lastIsec != coord2) {
				result.append(coord2);
			}
		}
		return result;
	}
}
