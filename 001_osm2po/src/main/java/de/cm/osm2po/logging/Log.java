package de.cm.osm2po.logging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hands every message at or above its level to its {@link LogWriter}s. Levels from low to high:
 * 1 data, 2 bugfix, 3 debug, 4 progress, 6 warn, 7 info, 8 error, 9 note, 10 fatal; each writer
 * filters again with its own level.
 */
public class Log implements Iterable<LogWriter> {

	/**
	 * Level 5 has no constant; its prefix slot stays empty so that the prefix array can be indexed
	 * by level.
	 */
	static final int DATA = 1;
	static final int BUGFIX = 2;
	static final int DEBUG = 3;
	static final int PROGRESS = 4;
	static final int WARN = 6;
	static final int INFO = 7;
	static final int ERROR = 8;
	static final int NOTE = 9;
	static final int FATAL = 10;

	/**
	 * Prefix of a line per level; trimmed it is the level's name.
	 */
	public static final String[] LEVEL_PREFIX_ARR = { "", "DATA     ", "BUGFIX   ", "DEBUG    ",
			"PROGRESS ", "", "WARN     ", "INFO     ", "ERROR    ", "NOTE     ", "FATAL    " };

	private final List<LogWriter> writers = new ArrayList<LogWriter>();
	private int logLevel;
	private boolean logThread;
	private boolean locked;

	public Log() {
		this(DEBUG);
	}

	public Log(int logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * A log without writers, for callers that got none.
	 */
	public static Log empty() {
		// Level 11 is above fatal, so isEnabled is false for every level and nothing reaches a
		// writer.
		return new Log(FATAL + 1);
	}

	public static Log stderr() {
		return stderr(DEBUG);
	}

	public static Log stderr(int logLevel) {
		// The log and its writer each filter, so both get the same level.
		return new Log(logLevel).addLogWriter(new LogConsoleWriter(System.err).setLogLevel(logLevel));
	}

	/**
	 * Serializes the writing of messages from several threads until {@link #unlock()}.
	 */
	public Log lock() {
		// While locked, log() writes inside synchronized(this), so one message reaches all writers
		// before the next one starts.
		locked = true;
		return this;
	}

	public Log unlock() {
		locked = false;
		return this;
	}

	/**
	 * Accepts a level's name (case-insensitive) or its number; anything else gives debug.
	 */
	public static int translateLogLevel(String level) {
		String s = null == level ? "" : level.trim();
		// Empty prefixes (0 and 5) are skipped, so a blank input falls through to parseInt and
		// gives debug.
		for (int i = 1; i < LEVEL_PREFIX_ARR.length; i++) {
			if (LEVEL_PREFIX_ARR[i].length() > 0 && LEVEL_PREFIX_ARR[i].trim().equalsIgnoreCase(s)) {
				return i;
			}
		}
		try {
			// A number is returned as is, unchecked; e.g. " 4 " gives progress after trimming.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return DEBUG;
		}
	}

	/**
	 * The throwable with its causes and at most maxLines stack lines each.
	 */
	public static String translateError(Throwable t, int maxLines) {
		StringBuilder sb = new StringBuilder();
		// Stops at a throwable that is its own cause, so such a chain does not loop.
		for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
			if (c != t) {
				sb.append("\nCaused by: ");
			}
			sb.append(c.toString());
			StackTraceElement[] trace = c.getStackTrace();
			// maxLines 0 leaves only the throwable's toString line.
			for (int i = 0; i < trace.length && i < maxLines; i++) {
				sb.append("\n\tat ").append(trace[i]);
			}
		}
		return sb.toString();
	}

	public Log addLogWriter(LogWriter logWriter) {
		synchronized (writers) {
			writers.add(logWriter);
		}
		return this;
	}

	public void closeAllWriters() {
		// Closes outside the lock: a writer's close may wait for a thread that still logs.
		for (LogWriter writer : this) {
			writer.close();
		}
		synchronized (writers) {
			writers.clear();
		}
	}

	@Override
	public Iterator<LogWriter> iterator() {
		synchronized (writers) {
			// Returns an iterator over a copy, so writers can be added or cleared while a message
			// is written, and the loop holds no lock.
			return new ArrayList<LogWriter>(writers).iterator();
		}
	}

	public Log setLogLevel(int logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public Log setLogThread(boolean logThread) {
		this.logThread = logThread;
		return this;
	}

	public boolean isEnabled(int level) {
		return level >= logLevel;
	}

	public void log(String msg, int level) {
		if (!isEnabled(level)) {
			return;
		}
		if (logThread) {
			msg = "[" + Thread.currentThread().getName() + "] " + msg;
		}
		if (locked) {
			synchronized (this) {
				write(msg, level);
			}
		} else {
			write(msg, level);
		}
	}

	private void write(String msg, int level) {
		for (LogWriter writer : this) {
			writer.log(msg, level);
		}
	}

	public void data(String msg) {
		log(msg, DATA);
	}

	public void bugfix(String msg) {
		log(msg, BUGFIX);
	}

	public void debug(String msg) {
		log(msg, DEBUG);
	}

	public void progress(String msg) {
		log(msg, PROGRESS);
	}

	public void warn(String msg) {
		log(msg, WARN);
	}

	public void info(String msg) {
		log(msg, INFO);
	}

	public void error(String msg) {
		log(msg, ERROR);
	}

	public void error(Throwable t) {
		// Full stack traces only while debug is enabled; otherwise just one line per throwable in
		// the cause chain.
		log(translateError(t, isEnabled(DEBUG) ? Integer.MAX_VALUE : 0), ERROR);
	}

	public void note(String msg) {
		log(msg, NOTE);
	}

	public void fatal(String msg) {
		log(msg, FATAL);
	}

	public void fatal(Throwable t) {
		log(translateError(t, Integer.MAX_VALUE), FATAL);
	}
}
