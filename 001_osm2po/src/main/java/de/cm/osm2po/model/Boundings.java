package de.cm.osm2po.model;

/**
 * An area parsed from its text form in a config value, which tells whether a point lies inside
 * it; several of them are separated by semicolons in the config value.
 * <p>
 * The text is a list of numbers separated by commas or blanks, read as pairs of latitude and
 * longitude, e.g. "52.3,13.1 52.7,13.8". Two points are the corners of a box, three or more the
 * points of a polygon ring.
 */
public class Boundings {

	private Bounding box;
	private LatLons ring;

	/**
	 * Parses one area from its text. lonFirst true reads each pair as longitude first, latitude
	 * second (the order of WKT and GeoJSON).
	 */
	public Boundings(String text, boolean lonFirst) {
		// Trim first, or a leading blank would make split return an empty first part and
		// parseDouble would fail on it.
		String[] parts = text.trim().split("[,\\s]+");
		// At least two pairs; a part that is no number fails later in parseDouble with a
		// NumberFormatException.
		if (parts.length < 4 || parts.length % 2 != 0) {
			throw new IllegalArgumentException("Expected pairs of coordinates: " + text);
		}
		LatLons points = new LatLons();
		for (int i = 0; i < parts.length; i += 2) {
			double first = Double.parseDouble(parts[i]);
			double second = Double.parseDouble(parts[i + 1]);
			// The first argument is always the latitude, whatever order the text used.
			points.append(lonFirst ? second : first, lonFirst ? first : second);
		}
		if (2 == points.getSize()) {
			box = new Bounding(points);
		} else {
			ring = points;
		}
	}

	public boolean contains(double lat, double lon) {
		if (null != box) {
			return box.contains(new LatLon(lat, lon));
		}
		return ring.contains(lat, lon);
	}

	@Override
	public String toString() {
		return null != box ? box.toString() : ring.toString();
	}
}
