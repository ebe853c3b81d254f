/*
 * Checks that a LogFileWriter, set up as log.3 through Config, writes only messages at or above
 * its level and appends across runs unless append is false. run logs one message of each kind and
 * closes the Config, and marked keeps only the test's own lines.
 */
package de.cm.osm2po.logging;

import static org.junit.Assert.assertEquals;

import de.cm.osm2po.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogFileWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesAtItsLevelAndAppendsUnlessTurnedOff() throws Exception {
		File file = new File(tmp.getRoot(), "logs/run.log");

		// Two runs into the same file append, so each kept line appears twice.
		run(file, "log.3.level=info");
		run(file, "log.3.level=info");
		// info ranks above warn; progress and the debug line are below the level
		assertEquals(Arrays.asList("INFO     m info", "ERROR    m two lines",
				"INFO     m info", "ERROR    m two lines"), marked(file));

		// With append off the file starts again, so only this run's lines remain.
		run(file, "log.3.append=false");
		// default level debug, but progress never goes to the file
		assertEquals(Arrays.asList("DEBUG    m debug", "WARN     m warn", "INFO     m info",
				"ERROR    m two lines"), marked(file));
	}

	private void run(File file, String setting) {
		Config config = new Config("workDir=" + tmp.getRoot(), "log.3.class=" + LogFileWriter.class.getName(),
				"log.3.file=" + file, setting);
		Log log = config.getLog();
		log.debug("m debug");
		log.progress("m progress");
		log.warn("m warn");
		log.info("m info");
		// The expected output shows this two-line message on a single line.
		log.error("m two\nlines");
		config.close();
	}

	private static List<String> marked(File file) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(file.toPath())) {
			// Only lines holding " m " come from run, and this skips whatever else the Config
			// writes.
			if (line.contains(" m ")) {
				lines.add(line);
			}
		}
		return lines;
	}
}
