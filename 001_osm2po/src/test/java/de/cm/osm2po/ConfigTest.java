/*
 * Tests how Config combines a config file, case sections and command-line arguments, and how it
 * loads plugin classes. Each test writes its config file into a temporary folder and passes
 * workDir, so nothing lands in the project directory. One exception is the plugin test, which
 * writes and then removes a jar under osm2po-plugins in the working directory.
 */
package de.cm.osm2po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void argumentsCaseSectionsAndOverrides() throws Exception {
		File conf = tmp.newFile("test.config");
		// The top-level cmd and tileSize are overridden by the car section, which alone sets
		// tileThreshold; logName holds a [prefix] placeholder that the prefix argument fills.
		Files.write(conf.toPath(), ("cmd=tg\n" + "tileSize=2x2\n" + "car.cmd=tjg\n" + "car.tileSize=3x5\n"
				+ "car.tileThreshold=7\n" + "logName=[prefix]_2po.log\n").getBytes());
		File osm = tmp.newFile("a.osm");

		// A bare argument such as verbose becomes "true", and an argument without "=" that names a
		// file counts as an input file.
		Config config = new Config("config=" + conf, "case=car", "workDir=" + tmp.getRoot(), "prefix=demo",
				"tileThreshold=", "verbose", osm.getPath());
		try {
			assertEquals("tjg", config.getCommand());
			// With car.tileSize=3x5 the first number goes to the Y size and the second to the X
			// size.
			assertEquals(3, config.getTileSizeY());
			assertEquals(5, config.getTileSizeX());
			assertEquals("demo", config.getPrefix());
			// "key=" removes the key that the case had set
			assertEquals(0, config.getTileThreshold());
			assertNull(config.getProperty("tileThreshold"));
			assertEquals("true", config.getProperty("verbose"));
			assertEquals("demo_2po.log", config.getProperty("logName"));
			// getProperty returns the value with its placeholder resolved, while getRawProperty
			// returns it as written in the file.
			assertEquals("[prefix]_2po.log", config.getRawProperty("logName"));
			assertEquals(1, config.getFiles().size());
			assertEquals(osm.getName(), config.getFiles().get(0).getName());
		} finally {
			config.close();
		}
		// Checked after close: the log file carries the resolved name demo_2po.log inside workDir.
		assertTrue(new File(tmp.getRoot(), "demo_2po.log").isFile());
	}

	@Test
	public void withoutCaseTheDefaultSectionApplies() throws Exception {
		File conf = tmp.newFile("test.config");
		// The file sets jobs at top level and only a default section.
		Files.write(conf.toPath(), ("jobs=a,b\n" + "default.cmd=g\n").getBytes());

		Config config = new Config("config=" + conf, "workDir=" + tmp.getRoot());
		assertEquals("g", config.getCommand());
		assertEquals("a,b", config.getProperty("jobs"));
		config.close();

		// a case on the command line drops the jobs of the file
		config = new Config("config=" + conf, "workDir=" + tmp.getRoot(), "case=a");
		assertNull(config.getProperty("jobs"));
		assertFalse("g".equals(config.getCommand()));
		config.close();
	}

	@Test
	public void configsOfOneRunLoadPluginClassesThroughOneLoader() throws Exception {
		File src = new File(tmp.newFolder("p"), "PluginVar.java");
		Files.write(src.toPath(), "package p; public class PluginVar extends de.cm.osm2po.primitives.VarInt {}".getBytes());
		// Compiles a VarInt subclass against the test classpath into the temporary folder, so the
		// class can be loaded only from the jar built below.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
				"-d", tmp.getRoot().getPath(), src.getPath());
		File plugins = new File("osm2po-plugins");
		File jar = new File(plugins, "test-plugin.jar");
		plugins.mkdir();
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
			jos.putNextEntry(new ZipEntry("p/PluginVar.class"));
			jos.write(Files.readAllBytes(new File(tmp.getRoot(), "p/PluginVar.class").toPath()));
		}
		try {
			// as Main makes one Config that reads jobs and one per case
			Config jobs = new Config("workDir=" + tmp.getRoot());
			Config job = new Config("workDir=" + tmp.getRoot(), "case=x");
			// assertSame holds only if one class loader defined the class, because two loaders
			// would yield two distinct Class objects.
			assertSame(jobs.loadClass("p.PluginVar"), job.loadClass("p.PluginVar"));
			jobs.close();
			job.close();
		} finally {
			// The jar is deleted first because File.delete removes only an empty directory.
			jar.delete();
			plugins.delete();
		}
	}
}
