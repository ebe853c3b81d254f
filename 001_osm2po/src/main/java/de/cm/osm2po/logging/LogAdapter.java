/*
 * A do-nothing LogWriter: every message is discarded, open and setLogLevel return the same
 * instance, and the level is always 0.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

/**
 * NullObject to neutralize a LogWriter.
 */
public class LogAdapter implements LogWriter {

    @Override
    public LogWriter open(Config config, int index) {
        return this;
    }

    @Override
    public void log(String msg, int level) {
    }

    @Override
    public LogWriter setLogLevel(int level) {
        return this;
    }

    @Override
    public int getLogLevel() {
        return 0;
    }

    @Override
    public void close() {
    }
}
