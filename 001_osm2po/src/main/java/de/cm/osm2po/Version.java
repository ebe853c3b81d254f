package de.cm.osm2po;

/**
 * The program's version, taken from the jar's manifest when there is one.
 */
public class Version {

	private Version() {
	}

	public static String getVersion() {
		// This is null when the manifest has no Implementation-Version, as when running outside a
		// jar.
		String version = Version.class.getPackage().getImplementationVersion();
		return null == version ? "dev" : version;
	}
}
