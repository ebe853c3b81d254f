package de.cm.osm2po.misc;

import de.cm.osm2po.model.LatLon;

import java.util.Arrays;

/**
 * Maps coordinates to the ids of the square zones of a given zone size, the spatial keys of the
 * geo extensions (POIs, boundaries).
 * <p>
 * A zone of size n is n tenths of a degree wide and high. Rows count from latitude -90 upwards,
 * columns from longitude -180 eastwards and wrap around at 180; the id is row * columns + column.
 */
public class ZoneUtils {

	/**
	 * The id of the zone holding the point.
	 */
	public static int createZoneId(double lat, double lon, int zoneSize) {
		// E.g. size 10 (one degree): lat 52.5, lon 13.4 gives row 142 and column 193, id 142 * 360
		// + 193 = 51313.
		return zoneId(row(lat, zoneSize), col(lon, zoneSize), zoneSize);
	}

	/**
	 * The zone and the surrounding rings of zones up to the given radius.
	 */
	public static int[] expandZone(int zoneId, int radius, int zoneSize) {
		int nCols = nCols(zoneSize);
		// The inverse of zoneId: row and column back from the id.
		int row = zoneId / nCols;
		int col = zoneId % nCols;
		int side = 2 * radius + 1;
		int[] zoneIds = new int[side * side];
		int n = 0;
		for (int r = row - radius; r <= row + radius; r++) {
			// Rows beyond the poles are left out instead of wrapping, so the result can be shorter
			// than side * side.
			if (r < 0 || r >= nRows(zoneSize)) {
				continue;
			}
			for (int c = col - radius; c <= col + radius; c++) {
				// Columns wrap, so at the 180 meridian the ring goes on at the other side; a
				// radius of half the columns or more repeats ids.
				zoneIds[n++] = zoneId(r, c, zoneSize);
			}
		}
		return n == zoneIds.length ? zoneIds : Arrays.copyOf(zoneIds, n);
	}

	/**
	 * The ids of all zones in the bounding box of the packed coordinates.
	 */
	public static int[] createZoneIdsBox(long[] coords, int zoneSize) {
		double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE;
		double maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
		for (long coord : coords) {
			double lat = LatLon.latOf(coord);
			double lon = LatLon.lonOf(coord);
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}
		int row1 = row(minLat, zoneSize), row2 = row(maxLat, zoneSize);
		// Columns are not clamped; a longitude of exactly 180 gives column nCols, which zoneId
		// wraps to 0.
		int col1 = (int) Math.floor(x(minLon, zoneSize)), col2 = (int) Math.floor(x(maxLon, zoneSize));
		int[] zoneIds = new int[(row2 - row1 + 1) * (col2 - col1 + 1)];
		int n = 0;
		for (int r = row1; r <= row2; r++) {
			for (int c = col1; c <= col2; c++) {
				zoneIds[n++] = zoneId(r, c, zoneSize);
			}
		}
		return zoneIds;
	}

	/**
	 * The ids of the zones the segment from the first to the second point passes through, in the
	 * order it passes them.
	 */
	public static int[] raytraceZones(double lat1, double lon1, double lat2, double lon2, int zoneSize) {
		double x1 = x(lon1, zoneSize), y1 = y(lat1, zoneSize);
		double x2 = x(lon2, zoneSize), y2 = y(lat2, zoneSize);
		// Grid coordinates count one unit per zone, so floor gives the zone's column and row.
		int cx = (int) Math.floor(x1), cy = (int) Math.floor(y1);
		int ex = (int) Math.floor(x2), ey = (int) Math.floor(y2);
		int stepX = Integer.signum(ex - cx), stepY = Integer.signum(ey - cy);
		double dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
		// Parameter t (0 to 1 along the segment) at which the next column or row border is met.
		double tMaxX = 0 == stepX ? Double.POSITIVE_INFINITY : (stepX > 0 ? cx + 1 - x1 : x1 - cx) / dx;
		double tMaxY = 0 == stepY ? Double.POSITIVE_INFINITY : (stepY > 0 ? cy + 1 - y1 : y1 - cy) / dy;
		// Each step crosses exactly one column or row border, so the count is fixed: the start
		// zone plus the borders crossed.
		int n = 1 + Math.abs(ex - cx) + Math.abs(ey - cy);
		int[] zoneIds = new int[n];
		for (int i = 0; i < n; i++) {
			// Rows are clamped for a point beyond a pole; columns wrap in zoneId.
			zoneIds[i] = zoneId(clampRow(cy, zoneSize), cx, zoneSize);
			// On a tie the row steps first, so a segment through a corner passes the zone above or
			// below it.
			if (tMaxX < tMaxY) {
				cx += stepX;
				// 1 / dx is the growth of t that crosses one whole column.
				tMaxX += 1 / dx;
			} else {
				cy += stepY;
				tMaxY += 1 / dy;
			}
		}
		return zoneIds;
	}

	private static double x(double lon, int zoneSize) {
		return (lon + 180) * 10 / zoneSize;
	}

	private static double y(double lat, int zoneSize) {
		return (lat + 90) * 10 / zoneSize;
	}

	private static int row(double lat, int zoneSize) {
		return clampRow((int) Math.floor(y(lat, zoneSize)), zoneSize);
	}

	private static int col(double lon, int zoneSize) {
		return (int) Math.floor(x(lon, zoneSize));
	}

	private static int clampRow(int row, int zoneSize) {
		return Math.max(0, Math.min(nRows(zoneSize) - 1, row));
	}

	private static int nRows(int zoneSize) {
		// Rounds up so that a size not dividing 1800 still reaches 90; e.g. size 7 gives 258 rows.
		return (1800 + zoneSize - 1) / zoneSize;
	}

	private static int nCols(int zoneSize) {
		// Rounds up likewise; e.g. size 7 gives 515 columns.
		return (3600 + zoneSize - 1) / zoneSize;
	}

	/** Row must be in range; the column wraps around. */
	private static int zoneId(int row, int col, int zoneSize) {
		int nCols = nCols(zoneSize);
		// floorMod keeps a negative column in range: column -1 becomes nCols - 1.
		return row * nCols + Math.floorMod(col, nCols);
	}
}
