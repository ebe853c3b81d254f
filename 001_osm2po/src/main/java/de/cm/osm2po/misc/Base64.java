package de.cm.osm2po.misc;

/**
 * Base64 as HTTP basic authentication and SMTP AUTH use it.
 */
public class Base64 {

	private Base64() {
	}

	public static byte[] decode(String s) {
		// The MIME decoder ignores line breaks and other characters outside the Base64 alphabet.
		return java.util.Base64.getMimeDecoder().decode(s.trim());
	}

	public static String encodeMime(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
