/*
 * Buffers log messages at or above a configured level into a size-limited text history and mails
 * that history through Smtp. A flush happens when a FATAL message arrives, when the buffer reaches
 * its limit, or when a background thread wakes after each interval and finds text waiting. Each
 * flush hands a snapshot to a cached thread pool whose Sender retries failed sends. open must run
 * before log, since it creates the buffer, executor and interval thread; close stops the interval
 * thread, waits briefly for pending senders, then mails whatever remains on the calling thread.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.service.Smtp;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Setup Log-Mailer like this:
 * <pre>
 *   log.&lt;n>.class=de.cm.osm2po.logging.LogMailer
 *   log.&lt;n>.level=warn
 *   log.&lt;n>.host=<em>smtp.mail.example</em>
 *   log.&lt;n>.user=<em>smtp.user</em>
 *   log.&lt;n>.from=<em>sender@mail.example</em>
 *   log.&lt;n>.to=<em>first.recipient@mail.example</em>,<em>second.recipient@mail.example</em>
 *   log.&lt;n>.pass=<em>top_secrect</em>
 *   log.&lt;n>.ssltls=true
 *   log.&lt;n>.port=465
 *   log.&lt;n>.maxchars=4
 *   log.&lt;n>.interval=3600
 * </pre>
 * Default for key 'level' is 'warn'.
 * <em>maxchars</em> is a buffer limit in kilobyte, <em>interval</em> in seconds.
 */
public class LogMailer implements LogWriter {

	/**
	 * Read without the lock by log and by the interval thread; once true, log drops every message
	 * and the interval loop ends.
	 */
	private volatile boolean closed;
	/**
	 * Highest level buffered since the last flush; it picks the subject suffix and is reset to 0
	 * by sendHistory.
	 */
	private volatile int topLoggedLevel;
	private Log parentLog;
	/**
	 * Used by Smtp and the senders for their status messages, so those messages reach the other
	 * writers but are never appended to this mailer's own history.
	 */
	private Log nonSelfCallingLog;
	private int logLevel;
	private Smtp smtp;
	private String to;
	private StringBuilder logHistory;
	private int maxHistoryLength;
	/**
	 * Running mail number shown in subjects; each flush and the closing mail increment it.
	 */
	private long counter;
	private ExecutorService senderThreads;
	private Thread intervalSenderThread;
	/**
	 * Milliseconds between interval checks.
	 */
	private long interval;

	public LogMailer() {}

	/**
	 * An injected Smtp is kept by open, which then ignores host, user, pass, from, port and
	 * ssltls.
	 */
	public LogMailer(Smtp smtp) {
		this.smtp = smtp;
	}

	@Override
	public LogWriter setLogLevel(int logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	@Override
	public int getLogLevel() {
		return logLevel;
	}

	@Override
	public LogWriter open(final Config config, final int index) {

		parentLog = config.getLog();
		closed = false;
		final String prefix = "log." + index + ".";
		setLogLevel(Log.translateLogLevel(config.getProperty(prefix + "level", "warn")));

		// own Log instance without self-calling buffer
		nonSelfCallingLog = new Log().addLogWriter(new LogAdapter() {
			@Override
			public void log(String message, int logLevel) {
				// Skipping this writer prevents recursion: a status message such as "SMTP Log to
				// ..." would otherwise be buffered here and could trigger yet another send.
				for (LogWriter lw : parentLog) {
					if (lw != LogMailer.this)
						lw.log(message, logLevel);
				}
			}
		});

		final int port = Integer.parseInt(config.getProperty(prefix + "port", "465"));
		final boolean ssltls = Boolean.valueOf(config.getProperty(prefix + "ssltls", "true"));
		this.to = config.getProperty(prefix + "to");

		final String host = config.getProperty(prefix + "host");
		final String from = config.getProperty(prefix + "from");
		final String user = config.getProperty(prefix + "user");
		final String pass = config.getProperty(prefix + "pass");

		logHistory = new StringBuilder();
		// The setting is in kilobytes, so maxchars=4 gives 4096 characters and the default 1024
		// gives 1,048,576.
		maxHistoryLength = 1024 * Integer.parseInt(config.getProperty(prefix + "maxchars", "1024"));
		// Seconds to milliseconds, e.g. the default 3600 gives 3,600,000 ms.
		interval = 1000 * Integer.parseInt(config.getProperty(prefix + "interval", "3600"));

		if (null == smtp) {
			smtp = new Smtp(nonSelfCallingLog, from, host, port, ssltls, user, pass);
		}

		senderThreads = Executors.newCachedThreadPool();
		intervalSenderThread = new Thread(new IntervalSender());
		intervalSenderThread.setName(LogMailer.class.getSimpleName() + "IntervalThread");
		// Each call to open starts a new interval thread.
		intervalSenderThread.start();

		return this;
	}

	@Override
	public void log(String msg, int logLevel) {

		if (closed)
			return; // drop message

		if (logLevel < this.logLevel)
			return; // too verbose - drop message

		// PROGRESS is excluded even when it passes the level check.
		if (logLevel == Log.PROGRESS)
			return; // Progress is more than verbose. Buffering makes no sense

		synchronized (this) {

			if (logLevel > topLoggedLevel)
				topLoggedLevel = logLevel;

			// Newlines are replaced so each message stays on one line of the mail, after its level
			// prefix.
			logHistory.append(Log.LEVEL_PREFIX_ARR[logLevel] + msg.replace('\n', ' ')).append('\n');

			final boolean fatal = Log.FATAL == logLevel;
			// The limit is checked after appending, so a mail can exceed maxHistoryLength by up to
			// one message.
			if (fatal || logHistory.length() >= maxHistoryLength) {
				sendHistory();
			}
		}
	}

	/**
	 * Synchronized so log and the interval thread cannot flush at once; reentry from log is
	 * allowed because the monitor is already held.
	 */
	private synchronized void sendHistory() {

		final String subjLevelStr = Log.LEVEL_PREFIX_ARR[topLoggedLevel].trim();
		final String subject = "OSM2PO-LOG[" + (++counter) + "]-" + subjLevelStr;

		final String message = logHistory.toString();
		// The snapshot goes to the Sender, so the buffer is emptied at once and new messages
		// collect while the mail is sent asynchronously.
		logHistory.setLength(0);
		topLoggedLevel = 0;

		senderThreads.execute(new Sender(nonSelfCallingLog, smtp, to, subject, message));
	}

	@Override
	public void close() {

		if (closed)
			return;

		try {
			nonSelfCallingLog.info("SMTP starting close sequence");
			// Set before the interrupt so the interval thread, if it is between sleeps, exits on
			// its next check.
			closed = true;

			intervalSenderThread.interrupt();
			// Queued and running sends are let finish first; shutdownNow then interrupts senders that
			// are waiting to retry, and their mails are discarded. The final mail below is sent on
			// the calling thread.
			senderThreads.shutdown();
			// After at most 10 seconds, remaining senders are interrupted regardless of whether
			// they have finished.
			senderThreads.awaitTermination(10, TimeUnit.SECONDS);
			senderThreads.shutdownNow();

			final String subject, message;
			// Under the lock of log() and sendHistory, which may still run on other threads.
			synchronized (this) {
				subject = "OSM2PO-LOG[" + (++counter) + "]-CLOSED";
				message = logHistory.toString();
				logHistory.setLength(0);
			}

			smtp.send(subject, message, to);
			nonSelfCallingLog.info("SMTP closed");
		} catch (Throwable t) {
			// Any failure during close is logged rather than thrown.
			nonSelfCallingLog.error(t);
		}
	}

	private class IntervalSender implements Runnable {

		@Override
		public void run() {
			final LogMailer lm = LogMailer.this;
			try {

				while (!lm.closed) { // NOSONAR - Thread loop by outer class instance var
					// close interrupts this sleep, which leads to the InterruptedException branch.
					Thread.sleep(lm.interval);
					if (lm.closed)
						return;

					// An empty history produces no mail, only an info line.
					if (lm.logHistory.length() > 0) {
						lm.nonSelfCallingLog.info("SMTP " + lm.getClass().getSimpleName() + "-Interval reached. Flushing.");
						lm.sendHistory();
					} else {
						lm.nonSelfCallingLog.info("SMTP LogHistory is empty. Nothing sent - " + Utils.DF(new Date()));
					}

				}
			} catch (InterruptedException ie) {
				lm.nonSelfCallingLog.info("SMTP " + lm.getClass().getSimpleName() + getClass().getSimpleName() + " interrupted");
			} catch (Throwable t) {
				lm.nonSelfCallingLog.error(t);
			}
		}
	}

	private static class Sender implements Runnable {

		private static final int maxErrs = 3;
		private static final long sleepAfterErr = 60000;

		private final Log log;
		private final Smtp smtp;
		private final String to;
		private final String subject;
		private final String message;

		public Sender(final Log log, final Smtp smtp, final String to, final String subject, final String message) {
			this.log = log;
			this.smtp = smtp;
			this.to = to;
			this.subject = subject;
			this.message = message;
		}

		@Override
		public void run() {
			// errs counts attempts 1 to 3. If send returns false three times, the Sender warns
			// 1/3, 2/3 and 3/3, sleeping 60 s after each, then logs the mail as discarded.
			for (int errs = 1; errs <= maxErrs; ++errs) {
				try {
					log.progress("SMTP Log to " + to);
					if (!smtp.send(subject, message, to)) {
						log.warn("SMTP failed [" + errs + "/" + maxErrs + "]");
						Thread.sleep(sleepAfterErr);
						continue;
					}
					log.info("SMTP '" + subject + "' sent to " + to);
					return;
				} catch (InterruptedException ie) {
					log.info(LogMailer.class.getSimpleName() + ".Sender interrupted");
					break;
				} catch (Exception t) {
					log.error(t);
					break;
				}
			}
			log.error("SMTP '" + subject + "' discarded");
		}
	}

}
