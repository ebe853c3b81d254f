package de.cm.osm2po.sd.routing;

import de.cm.osm2po.Main;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.sd.postp.SdGraphBuilder;

import java.io.File;
import java.nio.file.Files;

/**
 * Builds town.osm once with cmd=tjgp and SdGraphBuilder as post-processor. Ways run west to east
 * and south to north: Oak Street (lon 13.403, lat 52.496 to 52.504) crosses Main Street (lat 52.5)
 * at J1, Main Street ends at a roundabout, East Road leaves it eastwards to Elm Street. No left
 * turn from Pine Street (lat 52.504) into Oak Street at its north end.
 */
public class SdTestTown {

	private static File dir;

	/**
	 * Synchronized, so the town is built once; later calls reuse the same directory.
	 */
	public static synchronized File dir() throws Exception {
		if (null == dir) {
			dir = Files.createTempDirectory("sdtown").toFile();
			// Only the directory's direct entries are deleted at JVM exit, then the directory
			// itself.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				for (File file : dir.listFiles()) {
					file.delete();
				}
				dir.delete();
			}));
			// toURI into File needs town.osm next to this class on the test classpath as a plain
			// file.
			File osm = new File(SdTestTown.class.getResource("town.osm").toURI());
			Main.main(new String[] { "prefix=town", "workDir=" + dir, "cmd=tjgp", "log.level=error",
					"postp.1.class=" + SdGraphBuilder.class.getName(), osm.getPath() });
		}
		return dir;
	}

	public static SdGraph openSdGraph() throws Exception {
		return new SdGraph(new File(dir(), "town_2po.gpt"));
	}

	public static Graph openGraph() throws Exception {
		return new Graph(new File(dir(), "town_2po.gph"), null, 1, true, null);
	}

}
