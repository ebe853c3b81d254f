/*
 * Forwards log messages to an Apache Commons Logging logger named "osm2po", mapping each level to
 * the nearest JCL method. logInstance wraps a new writer in a Log. open only reports which JCL
 * implementation is in use, through the config's own log.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

import org.apache.commons.logging.LogFactory;

public class LogJclWriter implements LogWriter {

	/**
	 * 0 passes every level that is not negative until setLogLevel raises it.
	 */
	private int logLevel = 0;
    private org.apache.commons.logging.Log jcl = LogFactory.getLog("osm2po");

    public static Log logInstance() {
        return new Log(0).addLogWriter(new LogJclWriter());
    }

    public LogJclWriter() {
    }

    public LogWriter open(Config config, int index) {
        if (config != null) {
            de.cm.osm2po.logging.Log log = config.getLog();
            if (log != null) {
                log.debug("LogWriter[" + index + "] uses " + jcl.getClass().getName());
            }
        }
        return this;
	}

	public void log(String msg, int level) {
		if (level < this.logLevel) {
			return;
		}
		// Messages below FATAL are flattened to one line; fatal ones keep their line breaks.
		if (level < Log.FATAL) {
			msg = msg.replace("\n", " ");
		}
		try {
			// DATA and BUGFIX both map to trace, and NOTE maps to info. A level without a case is
			// dropped.
			switch (level) {
			case Log.DATA:
				jcl.trace(msg);
				break;
			case Log.BUGFIX:
				jcl.trace(msg);
				break;
			case Log.DEBUG:
				jcl.debug(msg);
				break;
			case Log.WARN:
				jcl.warn(msg);
				break;
			case Log.INFO:
				jcl.info(msg);
				break;
            case Log.ERROR:
                jcl.error(msg);
                break;
			case Log.NOTE:
				jcl.info(msg);
				break;
            case Log.FATAL:
				jcl.fatal(msg);
				break;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	 
	public LogWriter setLogLevel(int level) {
		this.logLevel = level;
		return this;
	}

	public int getLogLevel() {
		return logLevel;
	}

    public void close() {
    }

}
