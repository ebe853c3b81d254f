package de.cm.osm2po.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import de.cm.osm2po.model.LatLon;

public class GeoUtilsTest {

	@Test
	public void distancesOnKnownPoints() {
		// one degree on the equator, and Berlin to Paris
		assertEquals(111.195, GeoUtils.calcDistance(0, 0, 0, 1), 0.001);
		assertEquals(877.5, GeoUtils.calcDistance(52.5200, 13.4050, 48.8566, 2.3522), 1.0);
		// the planar estimate is close on short distances; distances also cross the date line
		assertEquals(GeoUtils.calcDistance(52.5, 13.4, 52.51, 13.42),
				GeoUtils.calcDistanceEuklidCoarse(52.5, 13.4, 52.51, 13.42), 0.001);
		// From 179.5 to -179.5 is one degree across the date line, not 359.
		assertEquals(111.195, GeoUtils.calcDistance(0, 179.5, 0, -179.5), 0.001);
	}

	@Test
	public void segmentIntersectionAndGreatCircle() {
		// The last argument false limits the check to the segments; true extends them to full
		// lines.
		LatLon x = GeoUtils.intersection(0, 0, 2, 2, 0, 2, 2, 0, false);
		assertEquals(1.0, x.getLat(), 1e-9);
		assertEquals(1.0, x.getLon(), 1e-9);
		// the lines meet at (3,3), beyond the end of the segments
		assertNull(GeoUtils.intersection(0, 0, 1, 1, 0, 6, 1, 5, false));
		assertEquals(3.0, GeoUtils.intersection(0, 0, 1, 1, 0, 6, 1, 5, true).getLat(), 1e-9);
		// Half of the arc from 0 to 90 along the equator lies at longitude 45.
		LatLon half = GeoUtils.computeGreatCircleLineFraction(0, 0, 0, 90, 0.5);
		assertEquals(0.0, half.getLat(), 1e-9);
		assertEquals(45.0, half.getLon(), 1e-9);
	}
}
