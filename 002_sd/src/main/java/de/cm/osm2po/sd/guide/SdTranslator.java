package de.cm.osm2po.sd.guide;

/**
 * Turns a forecast into the messages to speak; concatenation is set when the result follows
 * another announcement directly.
 */
public interface SdTranslator {

	public SdMessage[] translate(SdForecast sdForecast, boolean concatenation);

}
