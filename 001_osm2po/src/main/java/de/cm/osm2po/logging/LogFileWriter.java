/*
 * Writes log messages as single text lines to a file chosen by open. Without a config, open uses a
 * timestamped file in the working directory. With one, it reads the index-specific properties for
 * file, append mode and level. setFile closes any earlier stream and creates parent directories
 * first. log then filters and writes each message through that stream until close.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class LogFileWriter implements LogWriter {

    private PrintStream out;
    private int logLevel = Log.DEBUG;

    public LogFileWriter() {
    }

    public LogWriter open(Config config, int index) {
        logLevel = Log.DEBUG;
        File file = null;
        boolean append = true;
        if(null == config) {
            file = new File("osm2po-" + System.currentTimeMillis() + ".log");
        }
        else {
            String extFile = config.getProperty("log." + index + ".file");
            if(extFile != null) {
                file = new File(extFile);
            }
            else {
                // If no explicit file is configured, the log goes to the work directory, named
                // after the prefix.
                file = new File(config.getWorkDir(), config.getPrefix() + "_2po.log");
            }
            append = Boolean.valueOf(config.getProperty("log." + index + ".append", "true"));
            logLevel = Log.translateLogLevel(config.getProperty("log." + index + ".level", "debug"));
        }
        setFile(file, append);
        return this;
    }

    public LogWriter setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public LogFileWriter setFile(File file, boolean append) {
        // Closing first means reopening never leaves an earlier stream open.
        close();
        File parent = file.getParentFile();
        if(parent != null) {
            parent.mkdirs();
        }
        try {
            out = new PrintStream(new FileOutputStream(file, append));
            return this;
        } catch (Exception e) {
            // Failures opening the stream surface as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void log(String message, int level) {
        // Messages are silently dropped before open or after close.
        if(null == out) return;
        if(level < logLevel) {
            return;
        }
        if(Log.PROGRESS == level) {
            // Progress messages never reach the file, whatever the level.
            return;
        }
        String msg = Log.LEVEL_PREFIX_ARR[level] + message;
        // Flattening newlines keeps each message on one line of the file.
        msg = msg.replace("\n", " ");
        out.println(msg);
    }

    public void close() {
        if(out != null) {
            out.close();
            out = null;
        }
    }
}
