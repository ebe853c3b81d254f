package de.cm.osm2po.misc;

/**
 * Maps coordinates to the ids of the square zones of a given zone size, the spatial keys of the
 * geo extensions (POIs, boundaries).
 */
public class ZoneUtils {

	/**
	 * The id of the zone holding the point.
	 */
	public static int createZoneId(double lat, double lon, int zoneSize) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * The zone and the surrounding rings of zones up to the given radius.
	 */
	public static int[] expandZone(int zoneId, int radius, int zoneSize) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * The ids of all zones in the bounding box of the packed coordinates.
	 */
	public static int[] createZoneIdsBox(long[] coords, int zoneSize) {
		throw new UnsupportedOperationException("[C]");
	}

	/**
	 * The ids of the zones the segment from the first to the second point passes through.
	 */
	public static int[] raytraceZones(double lat1, double lon1, double lat2, double lon2, int zoneSize) {
		throw new UnsupportedOperationException("[C]");
	}
}
