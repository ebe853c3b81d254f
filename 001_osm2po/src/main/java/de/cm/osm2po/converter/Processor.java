package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

/**
 * A processing step that is set up from the configuration, run once and closed afterwards.
 */
public interface Processor {

	void init(Config config);

	void run();

	/**
	 * Called after run, also when run throws.
	 */
	void close();

}
