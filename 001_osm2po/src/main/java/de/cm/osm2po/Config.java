/*
 * Builds one run's configuration from command-line arguments, plugin jars and property files, and
 * then exposes typed settings, pluggable classes and named data beans. The constructor runs a
 * fixed sequence. It reads the arguments, sets up the plugin class loader, merges
 * self-registration resources and a config file, selects cases, applies the arguments again as
 * final overrides and adds core.* keys. Only after that does it derive fields, loggers, var types
 * and beans. Fields are later read through getters, and property keys can be iterated. Built-in
 * Var types are registered once by a static initializer.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.graph.DefaultGraphBuildInterceptor;
import de.cm.osm2po.converter.graph.GraphBuildInterceptor;
import de.cm.osm2po.converter.joiner.DefaultJoinFilter;
import de.cm.osm2po.converter.joiner.JoinFilter;
import de.cm.osm2po.converter.parser.OsmParser;
import de.cm.osm2po.converter.parser.OsmXmlParser;
import de.cm.osm2po.converter.tiler.DefaultNodeTagResolver;
import de.cm.osm2po.converter.tiler.DefaultRelationTagResolver;
import de.cm.osm2po.converter.tiler.DefaultWayTagResolver;
import de.cm.osm2po.converter.tiler.NodeTagResolver;
import de.cm.osm2po.converter.tiler.RelationTagResolver;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.converter.tiler.WayTagResolver;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.logging.LogConsoleWriter;
import de.cm.osm2po.logging.LogFileWriter;
import de.cm.osm2po.logging.LogWriter;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.MultiPolygon;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.model.QuadPix;
import de.cm.osm2po.model.QuadTiles;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.BndExtension;
import de.cm.osm2po.routing.DefaultRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.MlgExtension;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.PoiExtension;
import de.cm.osm2po.routing.RoutingResultSegment;
import de.cm.osm2po.routing.SingleTargetRouter;
import de.cm.osm2po.routing.SndExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Iterating a Config yields the keys of its current Props; checkDeprecatedProps and loadBeans rely
 * on this.
 */
public class Config implements Iterable<String> {

	/**
	 * Set after the first full registration, so later calls return without touching VarTypeDesk
	 * again.
	 */
	private static boolean typesRegistered = false;

	/**
	 * Gives built-in model and routing classes fixed negative byte codes from -11 to -34;
	 * registerVarTypes only uses 1 to 127 for configured types, so the two ranges cannot collide.
	 */
	public static void registerTypes() {
		if (typesRegistered) return;
		
		VarTypeDesk.registerType((byte) -11, LatLon.class);
		VarTypeDesk.registerType((byte) -12, OsmNode.class);
		VarTypeDesk.registerType((byte) -13, OsmWay.class);
		VarTypeDesk.registerType((byte) -14, OsmRelation.class);
		VarTypeDesk.registerType((byte) -15, Node.class);
		VarTypeDesk.registerType((byte) -16, Way.class);
		VarTypeDesk.registerType((byte) -17, Vertex.class);
		VarTypeDesk.registerType((byte) -18, SegmentedWay.class);
		VarTypeDesk.registerType((byte) -19, LatLons.class);
		VarTypeDesk.registerType((byte) -20, Edge.class);
		VarTypeDesk.registerType((byte) -21, RoutingResultSegment.class);
		VarTypeDesk.registerType((byte) -22, Tile.class);
		VarTypeDesk.registerType((byte) -23, TileManager.class);
		VarTypeDesk.registerType((byte) -24, OverlayNode.class);
		VarTypeDesk.registerType((byte) -25, OverlayEdge.class);
		VarTypeDesk.registerType((byte) -26, Membership.class);
		VarTypeDesk.registerType((byte) -27, MultiPolygon.class);
		VarTypeDesk.registerType((byte) -28, Restriction.class);
		VarTypeDesk.registerType((byte) -29, MlgExtension.class);
		VarTypeDesk.registerType((byte) -30, SndExtension.class);
		VarTypeDesk.registerType((byte) -31, BndExtension.class);
		VarTypeDesk.registerType((byte) -32, PoiExtension.class);
		VarTypeDesk.registerType((byte) -33, QuadPix.class);
		VarTypeDesk.registerType((byte) -34, QuadTiles.class);

		typesRegistered = true;
	}

	
	/**
	 * Replaced by new instances from expandKeys and copyCase during construction, so a Props
	 * reference taken earlier goes stale.
	 */
	private Props props;
	/**
	 * Loads every class named in properties; it is the shared plugin loader unless enableUcp
	 * switches it to the main loader.
	 */
	private ClassLoader clazzLoader;
	// All Configs with the same plugin directory share one class loader, as VarTypeDesk's
	// registry is one for the whole program.
	private static File pluginsDir;
	private static ClassLoader pluginClassLoader;
	/**
	 * Starts as a stderr log; overrideLoggersFromProperties later closes its writers and installs
	 * the configured ones.
	 */
	private Log log;

	/**
	 * These start at the Default* implementations from initMemberDefaults and are replaced when
	 * the matching *.class property is set.
	 */
	private Class<? extends WayTagResolver> wayTagResolverClass;
	private Class<? extends NodeTagResolver> nodeTagResolverClass;
	private Class<? extends RelationTagResolver> relationTagResolverClass;
	private Class<? extends GraphBuildInterceptor> graphBuildInterceptorClass;
	private Class<? extends JoinFilter> joinFilterClass;

	/**
	 * Index from router.N.class to router class; index 0 holds DefaultRouter unless router.0.class
	 * overrides it.
	 */
	private Map<Integer, Class<? extends SingleTargetRouter>> routerClassMap = new HashMap<Integer, Class<? extends SingleTargetRouter>>();
	/**
	 * Index from postp.N.class to post-processor class; indices whose class failed to load are
	 * absent.
	 */
	private Map<Integer, Class<? extends PostProcessor>> postProcessorClassMap = new HashMap<Integer, Class<? extends PostProcessor>>();

	/**
	 * Filled from plain arguments, then replaced completely if a files/file or dirs property is
	 * present.
	 */
	private List<File> files = new ArrayList<File>();
	private List<File> dirs = new ArrayList<File>();
	/**
	 * Maps a file-name suffix to its parser; "osm" maps to OsmXmlParser until an osmParser.osm key
	 * says otherwise.
	 */
	private Map<String, Class<? extends OsmParser>> osmParserClassMap = new HashMap<String, Class<? extends OsmParser>>();
	/**
	 * Byte code to name, filled from nodeClazz.N.name keys.
	 */
	private Map<Byte, String> nodeClazzMap = new HashMap<Byte, String>();
	private String command;
	private String prefix;
	private File workDir;
	private int tileSizeX;
	private int tileSizeY;
	private boolean disablePreFilter;
	private double tileBuffer;
	private int tileThreshold;
	private String remoteFile;
	/**
	 * Held in bytes, while the reservedXmx property is given in megabytes.
	 */
	private long reservedXmx;
	private int maxTilesPerLoop;
	private boolean pipeOut;
	private boolean excludeWrongWays;
	private boolean singleTileMode;
	/**
	 * Named beans, replaced at construction by the map that loadBeans builds from loadbean.* keys.
	 */
	private Map<String, VarBean> beanMap = new HashMap<String, VarBean>();

	static {
		// Runs before any Config exists, so the built-in codes are known before anything is read
		// from a stream.
		registerTypes();
	}

	/**
	 * Builds the key prefix for post-processor N, e.g. POSTP(3) gives "postp.3", to which ".class"
	 * is appended.
	 */
	public static final String POSTP(int i) {
		return "postp." + i;
	}

	public Config(String... args) {

		// A null array is treated as no arguments.
		if(args==null) {
			args = new String[0];
		}

		try {

			// These early properties are only used to find 'config' and 'case' before the full
			// property set exists.
			Properties simpleCliProps = Utils.readArgsIntoProps(args);

			log = Log.stderr(6).lock();

			ClassLoader mainClassLoader = getClass().getClassLoader();
			log.debug("ClassLoader is " + mainClassLoader.getClass().getName());

			// The plugin directory is looked up again here so it can be compared with the one the
			// shared loader was built for.
			URL[] jarUrls = findPluginJars();
			File dir = Utils.findFileOrDir("osm2po-plugins", false);
			// The static loader is reused when the directory is unchanged, so classes already
			// registered stay the same Class objects.
			if (null == pluginClassLoader || !Objects.equals(dir, pluginsDir)) {
				pluginsDir = dir;
				pluginClassLoader = URLClassLoader.newInstance(jarUrls,	mainClassLoader);
			}
			clazzLoader = pluginClassLoader;
			// Must run first: it creates the fresh Props that the next two steps fill.
			initMemberDefaults();
			// Self-registration resources are merged before the config file, so
			// readConfigFileIntoProperties can find a 'config' key among them.
			readSelfRegistriesIntoProperties();
			readConfigFileIntoProperties(simpleCliProps.getProperty("config"));

			// A case given on the command line also drops the config's 'jobs' key; otherwise the
			// case comes from the config, and then falls back to "default".
			String strCase = simpleCliProps.getProperty("case");

			if(null==strCase) {
				strCase = getProperty("case");
			} else {
				props.remove("jobs");
			}

			if(null==strCase) {
				strCase = "default";
			}

			// Several cases are joined by '-', e.g. "car-fast" becomes ["car", "fast"], each
			// trimmed and then passed to copyCase.
			String[] cases = strCase.split("-");
			for (int i = 0; i < cases.length; i++) {
				cases[i] = cases[i].trim();
			}

			props = props.expandKeys();
			props = props.copyCase(cases);
			// Runs after case selection, so key=value arguments win over case-specific values;
			// addCoreProps runs last so core.* keys always hold the current run's data.
			overrideFinalPropertiesFromArgs(args);
			addCoreProps();


			
			// Calls the protected URLClassLoader.addURL by reflection to put every plugin jar on
			// the main loader, then loads configured classes through that loader; any other loader
			// type only gets a warning and the plugin loader stays.
			if (Boolean.valueOf(getProperty("enableUcp")) == true) {
				if (mainClassLoader instanceof URLClassLoader) {
					Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
					method.setAccessible(true);
					for (int i = 0; i < jarUrls.length; i++) {
						method.invoke(mainClassLoader, jarUrls[i]);
					}
					clazzLoader = mainClassLoader;
					log.debug("Switched to " + mainClassLoader.getClass().getSimpleName());
				} else {
					log.warn(mainClassLoader.getClass().getSimpleName() +  " is no " + URLClassLoader.class.getSimpleName());
				}
			}

			// Fields are derived only now, after all overrides. registerVarTypes must precede
			// loadBeans because typed beans are created from their registered codes.
			overrideMembersFromProperties();
			overrideLoggersFromProperties();
			checkDeprecatedProps();
			registerVarTypes();
			beanMap = loadBeans("loadbean.");

		} catch (Throwable t) {
			log.unlock().fatal(t);
			log.closeAllWriters();
			System.exit(-1);
		}
	}


	/**
	 * Empties each bean's content and closes all log writers; the log should not be written to
	 * afterwards.
	 */
	public void close() {
		log.progress("Closing Config");
		clearBeans();
		log.info("Config closed at " + Utils.DF(new Date()));
		log.closeAllWriters();
	}

	
	/**
	 * Entries of deprecated.properties are keyed by old names where ".X." stands for any numeric
	 * index, e.g. "log.X.level" becomes the pattern log\.\d+\.level and matches "log.3.level". A
	 * value of three or more characters is reported as the replacement, and a shorter one as
	 * removal. Any failure is only logged.
	 */
	private void checkDeprecatedProps() {
		try {
			InputStream is = getClass().getResourceAsStream("deprecated.properties");
			Properties dps = new Properties();
			dps.load(is);
			is.close();

			for(Map.Entry<Object, Object> p : dps.entrySet()) {
				String key = (String) p.getKey();
				String val = (String) p.getValue();
				String regex = key.replace(".X.", "\\.\\d+\\.");
				for(String prop : this) {
					if(Pattern.matches(regex, prop)) {
						String msg;
						if(null!=val && val.length()>=3) {
							msg = "Parameter '" + prop + "' replaced by '" + val + "'";
						} else {
							msg = "Parameter '" + prop + "' not used anymore";
						}
						log.warn(msg);
					}
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Also resets props to an empty Props, which the constructor relies on before loading
	 * anything.
	 */
	private void initMemberDefaults() {
		props = new Props();
		nodeTagResolverClass = DefaultNodeTagResolver.class;
		relationTagResolverClass = DefaultRelationTagResolver.class;
		wayTagResolverClass = DefaultWayTagResolver.class;
		graphBuildInterceptorClass = DefaultGraphBuildInterceptor.class;
		joinFilterClass = DefaultJoinFilter.class;
		osmParserClassMap.put("osm", OsmXmlParser.class);
		prefix = "osm";
		// The work directory defaults to a directory named after the prefix.
		workDir = new File(prefix); 
		disablePreFilter = false;
		tileSizeX = 10;
		tileSizeY = 10;
		tileBuffer = 1.0d;
		remoteFile = null;
		pipeOut = false;
		excludeWrongWays = false;
		// 32 * 1024 * 1024 = 33,554,432 bytes.
		reservedXmx = 32l * 1024l * 1024l; // 32 MB
		singleTileMode = false;
		command = null;
		tileThreshold = 0;
		maxTilesPerLoop = Integer.MAX_VALUE;
		routerClassMap.put(0, DefaultRouter.class);
		nodeClazzMap.clear();
	}

	/**
	 * Initializes the class and resolves it through clazzLoader, so classes in plugin jars are
	 * visible.
	 */
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className, true, clazzLoader);
	}
	
	
	
	/**
	 * Each top-level .jar in the plugins directory is listed first, followed by the jars newly
	 * extracted from it. Other files are ignored, and the result is an empty array when there is
	 * no such directory.
	 */
	private URL[] findPluginJars() throws Exception {
		Vector<URL> urls = new Vector<URL>();
		File pluginsDir = Utils.findFileOrDir("osm2po-plugins", false);
		if (pluginsDir != null) {
			// The listing is taken before extraction, so jars extracted in this run are added only
			// through extractJarsInJar; later runs find them here as top-level jars.
			File[] libDirFiles = pluginsDir.listFiles();
			for (int i = 0; i < libDirFiles.length; i++) {
				File file = libDirFiles[i];
				if (file.isFile() && file.getName().endsWith(".jar")) {
					List<File> jarFiles = extractJarsInJar(file);
					jarFiles.add(0, file);
					for (File jarFile : jarFiles) {
						log.info("Loading library " + jarFile.getName());
						urls.add(new URL("file:" + jarFile.getAbsolutePath()));
					}
				}
			}
		}
		
		URL[] urlArr = new URL[urls.size()];
		for (int i = 0; i < urls.size(); i++) {
			urlArr[i] = urls.get(i);
		}
		return urlArr;
	}
	
	/**
	 * Copies every nested entry ending in ".jar" into the outer jar's directory under its bare
	 * file name, skipping names that already exist there. It returns only the files written in
	 * this call.
	 */
	private List<File> extractJarsInJar(File jarFile) throws Exception  {
		List<File> jarList = new ArrayList<File>();
		ZipInputStream zipIs = new ZipInputStream(new FileInputStream(jarFile));
		ZipEntry entry = zipIs.getNextEntry();
		while (entry != null) {
			String name = entry.getName();
			if (name.endsWith(".jar")) {
				name = name.substring(name.lastIndexOf("/")+1);
				File extJarFile = new File(jarFile.getParentFile(), name) ;
				if (!extJarFile.exists()) {
					byte[] buf = new byte[4096];
					FileOutputStream fos = new FileOutputStream(extJarFile);
					// Reads only the current zip entry; read returns -1 at that entry's end, not
					// the archive's.
					int n = zipIs.read(buf);
					while (n != -1) {
						fos.write(buf, 0, n);
						n = zipIs.read(buf);
					}
					fos.close();
					jarList.add(extJarFile);
				}
			}
			entry = zipIs.getNextEntry();
		}
		zipIs.close();
		return jarList;
	}

	
	

	/**
	 * Collects every resource with this name that the plugin loader can see and merges each one
	 * into props. An error is logged and stops the remaining resources.
	 */
	private void readSelfRegistriesIntoProperties() {
		final String REG = "osm2po.selfreg";
		try {
			Enumeration<URL> resources = clazzLoader.getResources(REG);
			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();
				InputStream is = url.openStream();
				Props regProps = new Props(); 
				regProps.load(is);
				is.close();
				log.debug("Registered Properties in\n" + url + ":\n" + regProps);
				props.putAll(regProps);
			}
		} catch (Throwable t) {
			log.error(t);
		}
	}

	/**
	 * The location comes from the command-line 'config', else from a merged 'config' key. A blank
	 * value disables the file. Otherwise the value is tried as a URL, then as an existing file
	 * path, and then as a class-path resource.
	 */
	private void readConfigFileIntoProperties(String extConf) throws Throwable {

		final String CONFIG = "osm2po.config";
		URL url = null;

		if(null==extConf) {
			extConf = getProperty("config");
		}
		
		if (extConf != null) {
			if("".equals(extConf.trim())) {
				log.warn(CONFIG + " disabled");
				return;
			}
			try {
				url = new URL(extConf);
			} catch (MalformedURLException e) {
				File file = new File(extConf);
				if (file.exists()) {
					url = file.toURI().toURL();
				} else {
					url = clazzLoader.getResource(extConf);
				}
			}
		}

		// Fallbacks apply in order, and the first one found is used: a conf directory under the
		// catalina.base system property, a local file search, the plugin loader, and then the
		// resource beside this class.
		if (null == url) {
			String catalina = System.getProperty("catalina.base");
			if (catalina != null) {
				File catalinaConf = new File(catalina + "/conf/" + CONFIG);
				if (catalinaConf.exists()) {
					url = catalinaConf.toURI().toURL();
				}
			}
		}

		if (null == url) {
			File localFile = Utils.findFileOrDir(CONFIG, true);
			if (localFile != null) {
				url = localFile.toURI().toURL();
			}
		}

		if (null == url) {
			url = clazzLoader.getResource(CONFIG);
		}

		if (null == url) {
			url = Config.class.getResource(CONFIG);
		}

		// A missing config file is only logged; the run continues with whatever properties were
		// already merged.
		if(null == url) {
			log.error("No configruation file found!");
		} else {
			log.info("Reading Configuration from\n" + url);
			InputStream is = url.openStream();
			props.load(is);
			is.close();
		}
	}
	

	/**
	 * Each argument is classified in turn. One starting with "http" (any case) becomes remoteFile,
	 * even if it contains '='. One with '=' after its first character sets a key, and an empty
	 * value removes the key, e.g. "prefix=" restores the default prefix. Otherwise an existing
	 * file or directory is collected, and anything else is set to "true" as a flag.
	 */
	private void overrideFinalPropertiesFromArgs(String args[]) {

		files.clear();
		dirs.clear();

		for (int i = 0; i < args.length; ++i) {
			String s = args[i];
			int eq = s.indexOf('=');
			if (s.toLowerCase().startsWith("http")) {
				remoteFile = s;
			} else if (eq > 0) {
				String key = s.substring(0, eq).trim();
				String val = s.substring(eq + 1).trim();
				if ("".equals(val)) {
					props.remove(key);
				} else {
					props.setProperty(key, val);
				}
			} else {
				File file = new File(s);
				if (file.isFile()) {
					files.add(file);
				} else if (file.isDirectory()) {
					dirs.add(file);
				} else {
					props.setProperty(s, "true");
				}
			}
		}
	}

	/**
	 * Scans log.0.class to log.99.class, instantiating each writer with its no-argument
	 * constructor and opening it with its index. A failing writer is logged and skipped. If none
	 * succeeds, a console writer at index 0 and a file writer at index 1 are used.
	 */
	private void overrideLoggersFromProperties() {

		log.closeAllWriters();

		int logLevel = Log.translateLogLevel(getProperty("log.level", "debug"));
		boolean logThreadId = Boolean.valueOf(getProperty("log.thread", "false"));

		log.setLogLevel(logLevel);
		log.setLogThread(logThreadId);

		boolean writerExists = false;
		for (int i = 0; i < 100; ++i) {
			String writerClass = props.getProperty("log." + i + ".class");
			if (writerClass != null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends LogWriter> lwClazz = (Class<? extends LogWriter>) loadClass(writerClass.trim());
					log.addLogWriter(lwClazz.newInstance().open(this, i));
					writerExists = true;
				} catch (Throwable t) {
					log.fatal(t);
				}
			}
		}

		if (!writerExists) {
			log.addLogWriter(new LogConsoleWriter().open(this, 0));
			log.addLogWriter(new LogFileWriter().open(this, 1));
		}
	}

	private void overrideMembersFromProperties() throws Throwable {

		// A remote file given as an argument takes precedence over the remoteFile property.
		if (remoteFile == null) {
			remoteFile = props.getProperty("remoteFile");
		}

		String strDirs = props.getProperty("dirs");
		if (strDirs != null) {
			String baseDir = null;
			dirs.clear();
			for (String strDir : strDirs.split(",")) {
				strDir = strDir.trim();
				if (strDir.startsWith("*")) {
					baseDir = strDir.substring(1).trim();
				} else {
					File dir = new File(baseDir, strDir);
					if (dir.isDirectory()) {
						dirs.add(dir);
					} else {
						log.warn(dir.getAbsolutePath() + " not found");
					}
				}
			}
		}

		// Same '*' base rule as dirs; 'file' is read only when 'files' is absent.
		String strFiles = props.getProperty("files");
		if(null==strFiles) {
			strFiles = props.getProperty("file");
		}
		
		if (strFiles != null) {
			files.clear();
			String baseDir = null;
			for (String strFile : strFiles.split(",")) {
				strFile = strFile.trim();
				if (strFile.startsWith("*")) {
					baseDir = strFile.substring(1);
				} else {
					File file = new File(baseDir, strFile);
					if (file.isFile()) {
						files.add(file);
					} else {
						log.warn(file.getAbsolutePath() + " not found");
					}
				}
			}
		}

		String strPrefix = props.getProperty("prefix");
		if (strPrefix != null) {
			prefix = strPrefix.trim();
		} else {
			// Writes the default back, so code reading the 'prefix' key sees the same value as
			// getPrefix.
			props.setProperty("prefix", prefix);
		}
			
		
		String strCommand = props.getProperty("cmd");
		if(strCommand!=null) {
			command = strCommand.trim();
		}
		
		// Without workDir the prefix is used, so prefix "at" gives directory "at".
		String strDir = props.getProperty("workDir");
		if (strDir == null) {
			strDir = prefix;
		}
		
		workDir = new File(strDir.trim());
		
		String strMaxTilesPerLoop = props.getProperty("maxTilesPerLoop");
		if(strMaxTilesPerLoop!=null) {
			maxTilesPerLoop = Integer.parseInt(strMaxTilesPerLoop.trim());
		}
		
		String strReservedXmx = props.getProperty("reservedXmx");
		if(strReservedXmx!=null) {
			// Megabytes to bytes, e.g. reservedXmx=64 gives 67,108,864.
			reservedXmx = Long.valueOf(strReservedXmx.trim())*1024l*1024l;
		}
		
		// Unlike post-processors and routers below, a class that cannot be loaded here propagates
		// and ends the constructor fatally.
		String strWayTagResolverClass = props.getProperty("wayTagResolver.class");
		if (strWayTagResolverClass != null) {
			@SuppressWarnings("unchecked")
			Class<? extends WayTagResolver> clazz = (Class<? extends WayTagResolver>) loadClass(strWayTagResolverClass.trim());
			wayTagResolverClass = clazz;
		}
		
		String strNodeTagResolverClass = props.getProperty("nodeTagResolver.class");
		if (strNodeTagResolverClass != null) {
			@SuppressWarnings("unchecked")
			Class<? extends NodeTagResolver> clazz = (Class<? extends NodeTagResolver>) loadClass(strNodeTagResolverClass.trim());
			nodeTagResolverClass = clazz;
		}

		String strRelationTagResolverClass = props.getProperty("relationTagResolver.class");
		if (strRelationTagResolverClass != null) {
			@SuppressWarnings("unchecked")
			Class<? extends RelationTagResolver> clazz = (Class<? extends RelationTagResolver>) loadClass(strRelationTagResolverClass.trim());
			relationTagResolverClass = clazz;
		}
		
		String strGraphBuildInterceptorClass = props.getProperty("graph.build.interceptor.class");
		if (strGraphBuildInterceptorClass != null) {
			@SuppressWarnings("unchecked")
			Class<? extends GraphBuildInterceptor> clazz = (Class<? extends GraphBuildInterceptor>) loadClass(strGraphBuildInterceptorClass.trim());
			graphBuildInterceptorClass = clazz;
		}

		String strJoinFilterClass = props.getProperty("joinFilter.class");
		if (strJoinFilterClass != null) {
			@SuppressWarnings("unchecked")
			Class<? extends JoinFilter> clazz = (Class<? extends JoinFilter>) loadClass(strJoinFilterClass.trim());
			joinFilterClass = clazz;
		}
		
		// Comma-separated entries are applied in order. "20x30" sets tileSizeY to 20 and tileSizeX
		// to 30 and clears singleTileMode. An 'x' entry that does not split into two parts, such
		// as a lone "x", sets singleTileMode. "0.5" sets tileBuffer. Unparseable entries are
		// ignored, with a warning if they contain 'c'.
		String strTileMode = props.getProperty("tileSize");
		if (strTileMode != null) {
			String[] params = strTileMode.split(",");
			for (int i = 0; i < params.length; ++i) {
				params[i] = params[i].trim();
				if (params[i].indexOf("x") != -1) {
					String[] yx = params[i].split("x");
					if(yx.length==2) {
						tileSizeY = Integer.parseInt(yx[0]);
						tileSizeX = Integer.parseInt(yx[1]);
						singleTileMode = false;
					} else {
						singleTileMode = true;
					}
				} else {
					try {
						tileBuffer = Double.parseDouble(params[i]);
					} catch (NumberFormatException ignore) {
						if (params[i].indexOf("c") != -1) {
							log.warn("tileSize switch 'c' is deprecated");
						}
					}
				}
			}
		}

		disablePreFilter = Boolean.valueOf(props.getProperty(
				"disablePreFilter", "false"));

		String strTileThreshold = props.getProperty("tileThreshold");
		if (strTileThreshold != null) {
			tileThreshold = Integer.parseInt(strTileThreshold.trim());
		}

		// Checks postp.0.class to postp.999.class; a class that fails to load is warned about and
		// leaves its index out of the map.
		for (int i = 0; i < 1000; ++i) {
			String key = POSTP(i) + ".class";
			String val = props.getProperty(key);
			if (val != null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends PostProcessor> clazz = (Class<? extends PostProcessor>) loadClass(val.trim());
					postProcessorClassMap.put(i, clazz);
				} catch (Exception e) {
					log.warn(val + " not found");
				}
			}
		}

		// A missing key gives false for both flags.
		pipeOut = Boolean.valueOf(props.getProperty("postp.pipeOut"));

		excludeWrongWays = Boolean.valueOf(props.getProperty("graph.build.excludeWrongWays"));
		
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			String key = (String) entry.getKey();
			String val = (String) entry.getValue();
			String keyPrefix = "osmParser.";
			// The suffix after "osmParser." is trimmed and lower-cased, e.g. osmParser.PBF
			// registers "pbf".
			if (key.startsWith(keyPrefix)) {
				String extension = key.substring(keyPrefix.length()).trim().toLowerCase();
				try {
					@SuppressWarnings("unchecked")
					Class<? extends OsmParser> clazz = (Class<? extends OsmParser>) loadClass(val.trim());
					osmParserClassMap.put(extension, clazz);
				} catch (Exception e) {
					log.warn(val + " not found");
				}
			}
		}

		// Covers every byte value from -128 to 127 so negative codes are found too.
		for (int i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; ++i) {
			String key = "nodeClazz." + i + ".name";
			String val = props.getProperty(key);
			if (val != null) {
				nodeClazzMap.put((byte)i, val.trim());
			}
		}
		
		// Checks router.0.class to router.1000.class; a configured index 0 replaces DefaultRouter.
		for(int i = 0; i <= 1000; ++i) {
			String key = "router." + i + ".class";
			String val = props.getProperty(key);
			if (val != null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends SingleTargetRouter> clazz = (Class<? extends SingleTargetRouter>) loadClass(val.trim());
					routerClassMap.put(i, clazz);
				} catch (Exception e) {
					log.warn(val + " not found");
				}
			}
		}
		
	}

	@Override
	public Iterator<String> iterator() {
		return props.iterator();
	}

	/**
	 * Delegates straight to Props.
	 */
	public String getRawProperty(String key) {
		return props.getRawProperty(key);
	}

	
	public String getProperty(String key) {
		return props.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	/**
	 * Returns the live property set, so changes through it are seen by getProperty.
	 */
	public Props getProps() {
		return props;
	}

	/**
	 * Returns the live map rather than a copy.
	 */
	public Map<Byte, String> getNodeClazzes() {
		return nodeClazzMap;
	}
	
	public Map<Integer, Class<? extends SingleTargetRouter>> getRouterClasses() {
		return routerClassMap;
	}
	
	public boolean isPipeOut() {
		return pipeOut;
	}

	public boolean isExcludeWrongWays() {
		return excludeWrongWays;
	}

	
	public List<File> getFiles() {
		return files;
	}

	public List<File> getDirs() {
		return dirs;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getCommand() {
		return command;
	}

	/**
	 * Creates the directory on first access when it does not exist yet.
	 */
	public File getWorkDir() {
		if(!workDir.exists()) {
			workDir.mkdirs();
		}
		return workDir;
	}

	public String getRemoteFile() {
		return remoteFile;
	}

	public boolean isPreFilterDisabled() {
		return disablePreFilter;
	}

	public int getTileSizeX() {
		return tileSizeX;
	}

	public int getTileSizeY() {
		return tileSizeY;
	}

	public int getTileThreshold() {
		return tileThreshold;
	}

	public boolean isSingleTileMode() {
		return singleTileMode;
	}
	
	public double getTileBuffer() {
		return tileBuffer;
	}

	public long getReservedXmx() {
		return reservedXmx;
	}

	public int getMaxTilesPerLoop() {
		return maxTilesPerLoop;
	}

	public Class<? extends WayTagResolver> getWayTagResolverClass() {
		return wayTagResolverClass;
	}

	public Class<? extends NodeTagResolver> getNodeTagResolverClass() {
		return nodeTagResolverClass;
	}

	public Class<? extends RelationTagResolver> getRelationTagResolverClass() {
		return relationTagResolverClass;
	}
	
	public Class<? extends GraphBuildInterceptor> getGraphBuildInterceptorClass() {
		return graphBuildInterceptorClass;
	}

	public Class<? extends JoinFilter> getJoinFilterClass() {
		return joinFilterClass;
	}

	public Map<Integer, Class<? extends PostProcessor>> getPostProcessorClassMap() {
		return postProcessorClassMap;
	}

	/**
	 * Returns the parser of the first registered suffix the URI ends with, e.g. "map.osm" matches
	 * "osm". Keys were lower-cased when read and the test is case-sensitive. With no match,
	 * OsmXmlParser is returned.
	 */
	public Class<? extends OsmParser> getOsmParserClass(String uri) {
		Class<? extends OsmParser> osmParserClass = OsmXmlParser.class;
		for (Map.Entry<String, Class<? extends OsmParser>> entry : osmParserClassMap
				.entrySet()) {
			String key = entry.getKey();
			if (uri.endsWith(key)) {
				return entry.getValue();
			}
		}
		return osmParserClass;
	}
	
	public Log getLog() {
		return log;
	}

	/**
	 * core.timestamp holds epoch milliseconds; date and time use the default time zone.
	 * core.domain is the jar directory's absolute path, or "" when it cannot be found.
	 */
	private void addCoreProps() {
		Date now = new Date();
		DateFormat fd = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat ft = new SimpleDateFormat("HH:mm");
		props.setProperty("core.timestamp", "" + System.currentTimeMillis());
		props.setProperty("core.date", fd.format(now));
		props.setProperty("core.time", ft.format(now));
		props.setProperty("core.version", Version.getVersion());
		File domainDir = Utils.getJarDir();
		String coreDomain = null==domainDir ? "" : domainDir.getAbsolutePath();
		props.setProperty("core.domain", coreDomain);
	}

	/**
	 * Registers configured classes by name for codes 1 to 127 through clazzLoader; a failing code
	 * is logged and the rest still register.
	 */
	private void registerVarTypes() {
		for (int i = 1; i <= 127; ++i) {
			String key = "varType." + i;
			String val = props.getProperty(key);
			try {
				if (val != null) {
					VarTypeDesk.registerType((byte)i, val, clazzLoader);
				}
			} catch (Throwable t) {
				log.error(t);
			}
		}
	}

	/**
	 * Prefers the first input file ending in ".gph" that Graph.isGraphFile accepts. Otherwise it
	 * tries the default path from GraphBuilder.GRAPH_FILE, and returns null with an error log if
	 * that also fails the check.
	 */
	public File findGraphFile() {
		File graphFile = null;
		for (File file : getFiles()) {
			if (file.getName().endsWith(".gph")  && Graph.isGraphFile(file)) {
				graphFile = file;
				break;
			}
		}

		if (null == graphFile) {
			graphFile = GraphBuilder.GRAPH_FILE(this);
			if (!Graph.isGraphFile(graphFile)) {
				if(log!=null) {
					log.error("Graphfile not found. Expected default is: " + graphFile.getAbsoluteFile());
				}
				graphFile = null;
			}
		}

		return graphFile;
	}

	/**
	 * Never replaces an entry: false comes back when the name is present, even if it maps to null.
	 */
	public boolean putBean(String name, VarBean bean) {
		if(beanMap.containsKey(name)) {
			return false;
		}
		beanMap.put(name, bean);
		return true;
	}
	
	public VarBean getBean(String name) {
		return beanMap.get(name);
	}
	
	/**
	 * Clears the removed bean's content as well as dropping it from the map.
	 */
	public void deleteBean(String name) {
		VarBean varBean = beanMap.remove(name);
		if(varBean!=null) {
			varBean.clear();
		}
	}
	
	/**
	 * Clears each bean's content but keeps the entries, so getBean still returns the emptied
	 * beans.
	 */
	public void clearBeans() {
		for(Map.Entry<String, VarBean> entry : beanMap.entrySet()) {
			VarBean bean = entry.getValue();
			if(bean!=null) {
				bean.clear();
			}
		}
	}
	
	/**
	 * A key is prefix + name, optionally followed by "." and a type code, and its value is a file
	 * path. For example "loadbean.tiles.-34" reads a QuadTiles Var, while an untyped key reads a
	 * plain VarBean. Missing files are skipped silently. For a repeated name, the first bean in
	 * key iteration order is kept and later ones are only logged.
	 */
	public final Map<String, VarBean> loadBeans(String prefixWithDot) {
		
		Map<String, VarBean> map = new HashMap<String, VarBean>();
		
		for(String key : this) {
			if(key.startsWith(prefixWithDot)) {
				String payload = key.substring(prefixWithDot.length()); 
				String[] parts = payload.split("\\.");
				String name = parts[0].trim();
				String type = (parts.length>1) ? parts[1].trim() : null;
				File file = new File(getProperty(key));
				if(file.isFile()) {
					InStream inStream = new InStreamDisk(file);
					VarBean varBean = null;
					if(null==type) {
						varBean = new VarBean().readFromStream(inStream);
					} else {
						Var<?> var = VarTypeDesk.newInstanceOf(Byte.valueOf(type));
						var.readFromStream(inStream);
						varBean = new VarBean(var);
					}
					inStream.close();
					if(map.containsKey(name)) {
						log.info("Bean '" + name + "' already exists");
					} else {
						map.put(name, varBean);
						log.info("Bean '" + name + "' loaded from\n" + file.getPath());
					}
				}
			}
		}
		
		return map;
	}
	
}
