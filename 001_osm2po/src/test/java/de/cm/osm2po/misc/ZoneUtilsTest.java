package de.cm.osm2po.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import de.cm.osm2po.model.LatLon;

public class ZoneUtilsTest {

	@Test
	public void zoneIdsOfKnownPoints() {
		// zones of size 1 are 0.1 degrees: 1800 rows of 3600 columns
		assertEquals(0, ZoneUtils.createZoneId(-90, -180, 1));
		// (0.05 + 90) / 0.1 = 900.5 gives row 900, and (0.05 + 180) / 0.1 = 1800.5 gives column
		// 1800.
		assertEquals(900 * 3600 + 1800, ZoneUtils.createZoneId(0.05, 0.05, 1));
		// Latitude 90 lands in the last row, 1799, not in a row 1800.
		assertEquals(1799 * 3600 + 3599, ZoneUtils.createZoneId(90, 179.99, 1));
		// longitude wraps around
		assertEquals(ZoneUtils.createZoneId(10, -180, 1), ZoneUtils.createZoneId(10, 180, 1));
		// Size 10 is one degree: (0.5 + 90) / 1 gives row 90 of 360 columns, and 180.5 gives
		// column 180.
		assertEquals(90 * 360 + 180, ZoneUtils.createZoneId(0.5, 0.5, 10));
	}

	@Test
	public void expandBoxAndRaytrace() {
		int z = ZoneUtils.createZoneId(0.05, 0.05, 1);
		// Neighbours come row by row from south to north, west to east within a row.
		assertArrayEquals(new int[] { z - 3600 - 1, z - 3600, z - 3600 + 1, z - 1, z, z + 1, z + 3599, z + 3600,
				z + 3601 }, ZoneUtils.expandZone(z, 1, 1));
		// the southern row has no neighbours below, the western column wraps to the east
		assertArrayEquals(new int[] { 3599, 0, 1, 7199, 3600, 3601 }, ZoneUtils.expandZone(0, 1, 1));
		// 0.15 falls in row 901 and 0.25 in column 1802, so the box spans columns z to z+2 over
		// two rows.
		long[] coords = { LatLon.toCoord(0.05, 0.05), LatLon.toCoord(0.15, 0.25) };
		assertArrayEquals(new int[] { z, z + 1, z + 2, z + 3600, z + 3601, z + 3602 },
				ZoneUtils.createZoneIdsBox(coords, 1));
		// a diagonal passes three columns and two rows
		assertArrayEquals(new int[] { z, z + 1, z + 3601, z + 3602 }, ZoneUtils.raytraceZones(0.05, 0.05, 0.15, 0.25, 1));
	}
}
