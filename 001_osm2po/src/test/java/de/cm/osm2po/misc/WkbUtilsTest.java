package de.cm.osm2po.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.MultiPolygon;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class WkbUtilsTest {

	/** WKB of a polygon whose rings are given as lat, lon pairs (WKB holds lon first). */
	public static byte[] polygon(ByteOrder order, double[]... rings) {
		// 1024 bytes is plenty for a few small rings; more points would overflow the buffer.
		ByteBuffer bb = ByteBuffer.allocate(1024).order(order);
		// The first byte is the WKB byte order flag (0 big, 1 little endian), then type 3
		// (polygon) and the ring count.
		bb.put((byte) (ByteOrder.BIG_ENDIAN == order ? 0 : 1)).putInt(3).putInt(rings.length);
		for (double[] ring : rings) {
			bb.putInt(ring.length / 2);
			for (int i = 0; i < ring.length; i += 2) {
				bb.putDouble(ring[i + 1]).putDouble(ring[i]);
			}
		}
		// Trims the array to the bytes actually written.
		return Arrays.copyOf(bb.array(), bb.position());
	}

	/** A closed ring around the box from the lower left to the upper right corner. */
	public static double[] box(double lat1, double lon1, double lat2, double lon2) {
		// Five points, the first repeated at the end to close the ring.
		return new double[] { lat1, lon1, lat1, lon2, lat2, lon2, lat2, lon1, lat1, lon1 };
	}

	@Test
	public void polygonWithHole() {
		LatLons[][] mp = WkbUtils.fromWkbMultiPolygon(
				polygon(ByteOrder.LITTLE_ENDIAN, box(52, 13, 53, 14), box(52.4, 13.4, 52.6, 13.6)));
		assertEquals(1, mp.length);
		assertEquals(2, mp[0].length);
		// The hole keeps all five points. Its point 1 is (lat1, lon2), which gives 52.4 and 13.6.
		assertEquals(5, mp[0][1].getSize());
		assertEquals(52.4, mp[0][1].getLatLon(1).getLat(), 1e-6);
		assertEquals(13.6, mp[0][1].getLatLon(1).getLon(), 1e-6);
		MultiPolygon polygon = new MultiPolygon(1, (byte) 0, 0, null, mp);
		assertTrue(polygon.contains(52.2, 13.2));
		// This point lies inside the hole, so it is outside the polygon.
		assertFalse(polygon.contains(52.5, 13.5));
	}

	@Test
	public void pointInBothByteOrdersAndWithSrid() {
		// A plain point is 21 bytes: order flag, 4-byte type and two doubles. The extended one
		// below adds 4 for the SRID, making 25.
		ByteBuffer le = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
		le.put((byte) 1).putInt(1).putDouble(13.4).putDouble(52.5);
		// extended WKB as PostGIS writes it: the SRID flag in the type, then SRID 4326
		ByteBuffer be = ByteBuffer.allocate(25).order(ByteOrder.BIG_ENDIAN);
		be.put((byte) 0).putInt(0x20000001).putInt(4326).putDouble(13.4).putDouble(52.5);
		for (byte[] wkb : new byte[][] { le.array(), be.array() }) {
			LatLon ll = WkbUtils.fromWkbPoint(wkb);
			assertEquals(52.5, ll.getLat(), 1e-6);
			assertEquals(13.4, ll.getLon(), 1e-6);
		}
	}
}
