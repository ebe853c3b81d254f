package de.cm.osm2po.postp;

import de.cm.osm2po.Config;

/**
 * A step run after the graph build, configured as {@code postp.N.class}; N is passed as the index
 * of its property keys.
 */
public interface PostProcessor {

	/**
	 * @param config the configuration
	 * @param index the N of {@code postp.N.class}
	 */
	void run(Config config, int index) throws Exception;

}
