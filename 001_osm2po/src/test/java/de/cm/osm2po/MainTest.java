/*
 * Runs Main in its own JVM with the test classpath and checks that a failing post-processing step
 * makes the process exit with status 1.
 */
package de.cm.osm2po;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aFailedStepEndsWithStatusOne() throws Exception {
		// OsmIdsRewriter without postp.1.file fails
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), "workDir=" + tmp.getRoot(), "cmd=p",
				"postp.1.class=de.cm.osm2po.postp.OsmIdsRewriter").inheritIO().start();
		// waitFor returns the child's exit code; inheritIO shows its output in the test log.
		assertEquals(1, p.waitFor());
	}
}
