package de.cm.osm2po.misc;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;

/**
 * Decodes geometries given as WKB (well-known binary) bytes, as the database post-processors read
 * them from hex WKB columns.
 */
public class WkbUtils {

	/**
	 * Decodes a WKB point.
	 */
	public static LatLon fromWkbPoint(byte[] wkb) {
		throw new UnsupportedOperationException("[H]");
	}

	/**
	 * Decodes a WKB multipolygon: one array of rings per polygon, the outer ring first.
	 */
	public static LatLons[][] fromWkbMultiPolygon(byte[] wkb) {
		throw new UnsupportedOperationException("[H]");
	}
}
