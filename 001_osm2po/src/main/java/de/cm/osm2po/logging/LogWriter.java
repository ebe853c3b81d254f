package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

/**
 * A target of {@link Log}: opened with the config and its index N of "log.N.class", it gets every
 * message at or above its own level.
 */
public interface LogWriter {

	/**
	 * Gets its own index N, so it can read its own "log.N.*" keys.
	 */
	public LogWriter open(Config config, int index);

	/**
	 * The log has already filtered by its level; the writer filters again by its own.
	 */
	public void log(String msg, int level);

	public LogWriter setLogLevel(int level);

	public int getLogLevel();

	public void close();
}
