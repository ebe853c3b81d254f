/*
 * Builds a Config from the arguments and either runs each job case with its own Config or runs the
 * given one. Each step is checked first, then run in order; any Throwable is logged and sets the
 * shared failed flag, which skips the rest of that config's letters. The flag outlives the cases,
 * so main exits with status 1 once everything has run. A config is closed only if run returns
 * true.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.converter.Tiler;
import de.cm.osm2po.converter.joiner.Joiner;
import de.cm.osm2po.converter.parser.OsmParser;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Commander;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.routing.BatchRouter;
import de.cm.osm2po.service.Osm2poService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the program: "jobs" runs each of its cases through {@link Commander}, otherwise each
 * letter of "cmd" is one step: t tile, j join, g graph, p post-process, r route (service),
 * b batch. A failed step ends the program with status 1.
 */
public class Main {

	/**
	 * Appended to each error logged for a missing command, an unknown letter or no input file.
	 */
	static final String USAGE = "usage: java -jar osm2po-core.jar [config=file] [prefix=name] "
			+ "cmd=[t][j][g][p][r][b] [key=value ...] [file.osm ...]";

	/** Set by a step that failed, so the program ends with status 1. */
	private static boolean failed;

	public static void main(final String[] args) throws Exception {
		Config config = new Config(args);
		String jobs = config.getProperty("jobs");
		if (jobs != null) {
			config.close();
			new Commander(jobs.trim(), new Commander.Executer() {
				@Override
				public void run(String command) {
					// One extra slot keeps the original arguments and adds the case: args [a, b]
					// with case x give [a, b, case=x].
					String[] caseArgs = Arrays.copyOf(args, args.length + 1);
					caseArgs[args.length] = "case=" + command;
					Config caseConfig = new Config(caseArgs);
					if (Main.run(caseConfig)) {
						caseConfig.close();
					}
				}
			}).run();
		} else if (run(config)) {
			config.close();
		}
		// The flag is static, so one failing case among several still yields status 1 after all
		// cases have run.
		if (failed) {
			System.exit(1);
		}
	}

	/**
	 * Runs the letters of the config's command in order; false if the service was started, which
	 * closes the config itself on shutdown.
	 */
	static boolean run(Config config) {
		Log log = config.getLog();
		String command = config.getCommand();
		if (null == command || command.isEmpty()) {
			log.error("No command given\n" + USAGE);
			return true;
		}
		// Every letter is validated before any step runs, so "tx" does nothing rather than tiling
		// and then stopping.
		for (char c : command.toCharArray()) {
			if ("tjgprb".indexOf(c) == -1) {
				log.error("Unknown command '" + c + "'\n" + USAGE);
				return true;
			}
		}
		boolean closeConfig = true;
		try {
			for (char c : command.toCharArray()) {
				switch (c) {
				case 't':
					tile(config);
					break;
				case 'j':
					process(new Joiner(), config);
					break;
				case 'g':
					process(new GraphBuilder(), config);
					break;
				case 'p':
					postProcess(config);
					break;
				case 'r':
					new Osm2poService().startService(config);
					closeConfig = false;
					break;
				case 'b':
					process(new BatchRouter(), config);
					break;
				}
			}
		} catch (Throwable t) {
			log.fatal(t);
			failed = true;
		}
		return closeConfig;
	}

	/**
	 * If init throws, close is skipped; once run starts, close runs even when it throws.
	 */
	private static void process(Processor processor, Config config) throws Exception {
		processor.init(config);
		try {
			processor.run();
		} finally {
			processor.close();
		}
	}

	private static void tile(Config config) throws Exception {
		List<String> inputs = new ArrayList<String>();
		for (File file : config.getFiles()) {
			inputs.add(file.getPath());
		}
		for (File dir : config.getDirs()) {
			// Sorting gives name order within a directory; subdirectories are skipped.
			File[] files = dir.listFiles();
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile()) {
					inputs.add(file.getPath());
				}
			}
		}
		if (config.getRemoteFile() != null) {
			inputs.add(config.getRemoteFile());
		}
		if (inputs.isEmpty()) {
			config.getLog().error("No input file given\n" + USAGE);
			return;
		}

		Tiler tiler = new Tiler();
		tiler.open(config);
		for (String input : inputs) {
			config.getLog().info("Tiling " + input);
			// The remote input is recognised by its exact string and opened as a URL; all others
			// are local files.
			InputStream is = input.equals(config.getRemoteFile())
					? new URL(input).openStream() : new FileInputStream(input);
			is = new BufferedInputStream(is);
			// The parser class is looked up per input, so one run can mix input formats.
			OsmParser parser = config.getOsmParserClass(input).newInstance();
			parser.open(is, tiler, config);
			parser.parse();
			parser.close();
			is.close();
		}
		tiler.close();
	}

	private static void postProcess(Config config) throws Exception {
		// The TreeMap runs post-processors in ascending key order, and each receives its key.
		Map<Integer, Class<? extends PostProcessor>> postProcessors =
				new TreeMap<Integer, Class<? extends PostProcessor>>(config.getPostProcessorClassMap());
		for (Map.Entry<Integer, Class<? extends PostProcessor>> entry : postProcessors.entrySet()) {
			config.getLog().info("Running post-processor " + entry.getKey() + ": " + entry.getValue().getName());
			entry.getValue().newInstance().run(config, entry.getKey());
		}
	}
}
