package de.cm.osm2po.sd.guide;

/**
 * A message carrying free text, such as a street name.
 */
public class SdMessageString implements SdMessage {

	private String string;

	/**
	 * @param resource the message the text belongs to, null for none
	 * @param string the text
	 */
	public SdMessageString(SdMessageResource resource, String string) {
		this.string = string;
	}

	/**
	 * The text is returned unchanged, so it is spoken exactly as given.
	 */
	@Override
	public String toString() {
		return string;
	}

}
