package de.cm.osm2po.model;

/**
 * An area parsed from its text form in a config value, which tells whether a point lies inside
 * it; several of them are separated by semicolons in the config value.
 */
public class Boundings {

	/**
	 * Parses one area from its text. The meaning of the flag is not fixed by the only caller,
	 * which passes false.
	 */
	public Boundings(String text, boolean flag) {
		throw new UnsupportedOperationException("[C]");
	}

	public boolean contains(double lat, double lon) {
		throw new UnsupportedOperationException("[C]");
	}
}
