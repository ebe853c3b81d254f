package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

/**
 * Decides which joined ways are kept. A filter is opened once, sees every way through
 * {@link #validate(Way)}, is told where the last way went and is closed at the end.
 */
public interface JoinFilter {

	/**
	 * @param config the configuration
	 * @param prefix prefix of the filter's property keys, null for the plain keys
	 */
	void open(Config config, String prefix);

	/**
	 * Called once when joining ends. Between open and close, ways are validated and reported one
	 * at a time.
	 */
	void close();

	/**
	 * @param way the joined way
	 * @return true if the way is kept
	 */
	boolean validate(Way way);

	/**
	 * Reports the tile the last validated way went into.
	 * @param tileId the tile's id
	 * @param written true if the way was written
	 */
	void tiledInto(int tileId, boolean written);

}
