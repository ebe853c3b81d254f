package de.cm.osm2po.sd.guide;

/**
 * A message carrying free text, such as a street name.
 */
public class SdMessageString implements SdMessage {

	public SdMessageString(SdMessageResource resource, String string) {
		throw new UnsupportedOperationException("[L]");
	}

}
