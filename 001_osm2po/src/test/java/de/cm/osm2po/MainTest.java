package de.cm.osm2po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.cm.osm2po.logging.LogAdapter;

public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unknownCommandLetterLogsTheUsage() {
		Config config = new Config("config=", "workDir=" + tmp.getRoot(), "cmd=tx");
		final List<String> lines = new ArrayList<String>();
		config.getLog().addLogWriter(new LogAdapter() {
			@Override
			public void log(String msg, int level) {
				lines.add(msg);
			}
		});
		assertTrue(Main.run(config));
		// one line, so the valid letter before it did not run
		assertEquals(lines.toString(), 1, lines.size());
		assertTrue(lines.get(0).startsWith("Unknown command 'x'"));
		assertTrue(lines.get(0).contains("usage"));
		config.close();
	}
}
