package de.cm.osm2po.misc;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes geometries given as WKB (well-known binary) bytes, as the database post-processors read
 * them from hex WKB columns.
 */
public class WkbUtils {

	private static final int POLYGON = 3;

	/** The flag of extended WKB (as PostGIS writes it) telling that an SRID follows the type. */
	private static final int EWKB_SRID = 0x20000000;

	/**
	 * Decodes a WKB point.
	 */
	public static LatLon fromWkbPoint(byte[] wkb) {
		// Reads a 2D point: two doubles right after the header.
		ByteBuffer bb = ByteBuffer.wrap(wkb);
		readType(bb);
		return readLatLon(bb);
	}

	/**
	 * Decodes a WKB multipolygon: one array of rings per polygon, the outer ring first.
	 * A single polygon gives one such array.
	 */
	public static LatLons[][] fromWkbMultiPolygon(byte[] wkb) {
		ByteBuffer bb = ByteBuffer.wrap(wkb);
		if (POLYGON == readType(bb)) {
			return new LatLons[][] {readRings(bb)};
		}
		// Any type other than polygon is read as a multipolygon: a count, then one polygon per
		// entry, each with its own header.
		LatLons[][] polygons = new LatLons[bb.getInt()][];
		for (int i = 0; i < polygons.length; i++) {
			readType(bb);
			polygons[i] = readRings(bb);
		}
		return polygons;
	}

	/**
	 * Reads the byte order and the geometry type, skipping an extended WKB's SRID.
	 */
	private static int readType(ByteBuffer bb) {
		// Byte 0 means big-endian, any other value little-endian; each nested geometry sets its
		// own order.
		bb.order(0 == bb.get() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		int type = bb.getInt();
		if (0 != (type & EWKB_SRID)) {
			bb.getInt();
		}
		// Clears only the SRID flag, so an extended WKB polygon still compares equal to POLYGON.
		return type & ~EWKB_SRID;
	}

	private static LatLons[] readRings(ByteBuffer bb) {
		LatLons[] rings = new LatLons[bb.getInt()];
		for (int i = 0; i < rings.length; i++) {
			rings[i] = new LatLons();
			for (int n = bb.getInt(); n > 0; n--) {
				rings[i].append(readLatLon(bb));
			}
		}
		return rings;
	}

	private static LatLon readLatLon(ByteBuffer bb) {
		// WKB stores x first, that is the longitude, then the latitude.
		double lon = bb.getDouble();
		return new LatLon(bb.getDouble(), lon);
	}
}
