package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

import java.io.PrintStream;

/**
 * Writes log lines to the console (stdout unless another stream is given), at or above the level
 * "log.N.level" (default debug).
 */
public class LogConsoleWriter implements LogWriter {

	private final PrintStream out;
	private int logLevel = Log.DEBUG;

	public LogConsoleWriter() {
		this(System.out);
	}

	public LogConsoleWriter(PrintStream out) {
		this.out = out;
	}

	@Override
	public LogWriter open(Config config, int index) {
		if (config != null) {
			// Without a config the writer keeps its level; the default "debug" translates to 3.
			logLevel = Log.translateLogLevel(config.getProperty("log." + index + ".level", "debug"));
		}
		return this;
	}

	@Override
	public void log(String msg, int level) {
		if (level >= logLevel) {
			// The message level indexes the prefix table, so it must lie from 0 to 10.
			out.println(Log.LEVEL_PREFIX_ARR[level] + msg);
		}
	}

	@Override
	public LogWriter setLogLevel(int level) {
		this.logLevel = level;
		return this;
	}

	@Override
	public int getLogLevel() {
		return logLevel;
	}

	/**
	 * The console stream stays open.
	 */
	@Override
	public void close() {
		out.flush();
	}
}
