package de.cm.osm2po.sd.guide;

/**
 * One piece of a spoken guidance message.
 */
public interface SdMessage {

}
