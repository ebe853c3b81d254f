/*
 * Runs the routing web service over one opened graph: startService reads the config, loads filters
 * and handlers, binds an HTTP server (unless SSL-only) and an HTTPS server on the next port, and
 * registers this object as the handler for every context. Each request goes through handle, which
 * runs filters, answers CORS preflights, serves the "init" JSON, passes other commands to the
 * handler list in order, or streams a static file or the bundled test page. Handlers get this
 * object as their ServiceResourcesChecker, which caps concurrent heavy requests per thread.
 * stopService, also run by the shutdown hook, closes the graph, both servers and all filters.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.cm.osm2po.Config;
import de.cm.osm2po.Version;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.SingleTargetRouter;
import de.cm.osm2po.service.ajax.DebugHandler;
import de.cm.osm2po.service.ajax.GeoHandler;
import de.cm.osm2po.service.ajax.PositionHandler;
import de.cm.osm2po.service.ajax.RouteHandler;
import de.cm.osm2po.service.ajax.StateHandler;
import de.cm.osm2po.service.ajax.TileImageHandler;
import de.cm.osm2po.service.ajax.TspHandler;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.LangEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.service.soap.Osm2poSoapService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.ws.Endpoint;

/**
 * The osm2po-Service starts a plain http- and a https-server, waits for
 * incoming http-requests and passes them a suitable handler.
 * <p>
 * Default port for http is 8888, port for https is 8889
 * </p>
 */
public class Osm2poService implements HttpHandler, ServiceResourcesChecker { 

	private HttpServer httpServer;
	private HttpsServer httpsServer;
	private String httpUrl;
	private Config config;
	private Graph graph;
	private Log log;
	private String contextPath;
	private File webDir;
	private Map<String, String> mimeTypeMap;
	/**
	 * Order matters: handle asks each handler in turn and the first non-null answer wins, so
	 * handlers loaded from config come before the built-in ones.
	 */
	private List<ServiceHandler> handlerList = new ArrayList<ServiceHandler>();
	private List<ServiceFilter> filterList = new ArrayList<ServiceFilter>();
	/**
	 * Ids of threads that currently hold a heavy-request slot; it is only touched inside the
	 * synchronized checkResources and resourcesReleased.
	 */
	private Set<Long> heavyThreadIdSet = new HashSet<Long>();
	/**
	 * Upper bound for heavyThreadIdSet, read from service.threads (default 10).
	 */
	private int nMaxHeavyThreads;

	/**
	 * @return Url like http://localhost:8888/Osm2poService
	 */
	public String getHttpUrl() {
		return httpUrl;
	}

	/**
	 * @return Graph this service serves
	 */
	public Graph getGraph() {
		return graph;
	}

	private Config getConfig() {
		return config;
	}

	/**
	 * Starts this service
	 * 
	 * @param config
	 *            Config for this service
	 */
	public void startService(Config config) {
		try {
			this.config = config;
			this.log = config.getLog();
			File graphFile = config.findGraphFile();
			// With no graph file found, the method returns before any server is created, so the
			// server fields stay null and no shutdown hook is added.
			if (null == graphFile) {
				return; // ok, done, fun finished...
			}
			this.graph = openGraph(graphFile, config); // here we go...
			// Must be set before the servers start, because checkResources compares against it on
			// every heavy request.
			this.nMaxHeavyThreads = Integer.parseInt(config.getProperty("service.threads",  "10"));
			
			log.progress("Starting Services");

			initFiltersAndHandlers();
			configureUrlHttpsConnection();

			String strDomain = config.getProperty("service.domain", "localhost");
			String strPort = config.getProperty("service.port", "8888");
			int intPort = Integer.parseInt(strPort);
			// The HTTPS server always uses the next port, e.g. service.port=8888 gives HTTPS on
			// 8889.
			int intPortSSL = intPort + 1;

			mimeTypeMap = new HashMap<String, String>();
			String mimeKeyPrefix = "service.mime";
			int mimeKeyPrefixLen = mimeKeyPrefix.length();
			// Config is iterable over its keys; every key starting with "service.mime" is stored
			// without that prefix, e.g. "service.mime.js" becomes the suffix ".js" that
			// writeResourceResponse matches against file paths.
			for (String key : config) {
				if (key.startsWith(mimeKeyPrefix)) {
					String val = config.getProperty(key);
					key = key.substring(mimeKeyPrefixLen);
					mimeTypeMap.put(key, val);
				}
			}

			String servName = this.getClass().getSimpleName();

			// The class's simple name gives "/Osm2poService", which is both a server context and
			// the tail of httpUrl.
			this.contextPath = "/" + servName;
			// May be null, in which case writeResourceResponse always falls back to the bundled
			// test page.
			this.webDir = Utils.findFileOrDir("osm2po-web", false);
			
			// Sets the JAX-WS runtime property that keeps stack traces out of SOAP fault messages.
			System.setProperty("com.sun.xml.internal.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "true");


			boolean sslOnly = Boolean.valueOf(config.getProperty("service.ssl.only", "false"));
			if (!sslOnly) {
				this.httpServer = HttpServer.create();
				httpServer.bind(new InetSocketAddress(strDomain, intPort), 0);
				// Both "/" and the service path map to this handler; registering the more specific
				// path makes getHttpContext().getPath() return it, so writeResourceResponse can
				// strip it from the request path.
				httpServer.createContext("/", this); // default
				httpServer.createContext(contextPath, this); // Osm2poService
				httpServer.setExecutor(Executors.newCachedThreadPool());
			}

			this.httpsServer = HttpsServer.create();
			httpsServer.bind(new InetSocketAddress(strDomain, intPortSSL), 0);
			httpsServer.createContext("/", this); // default
			httpsServer.createContext(contextPath, this); // Osm2poService
			httpsServer.setExecutor(Executors.newCachedThreadPool());
			// Needs the service config read above, since createSSLContext loads the keystore named
			// in it.
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(createSSLContext()));

			// The SOAP endpoints get their own "/ws" contexts, which as longer paths take
			// precedence over the contexts handled by this class; a failure here only logs a
			// warning and the plain services still start.
			try {
				Endpoint endpoint;
				HttpContext wsCtx;
				if (!sslOnly) {
					endpoint = Endpoint.create(new Osm2poSoapService(this.graph, this.config, this));
					wsCtx = httpServer.createContext(contextPath+"/ws");
					endpoint.publish(wsCtx);			
				}
				
				endpoint = Endpoint.create(new Osm2poSoapService(this.graph, this.config, this));
				wsCtx = httpsServer.createContext(contextPath+"/ws");
				endpoint.publish(wsCtx);
			}
			catch(Throwable t) {
				log.warn("Java-"+Utils.getJavaVersion()+" does not support "+
						"javax.xml.ws.Endpoint. SOAP disabled");
			}
			
			if (!sslOnly) {
				httpServer.start();
			}

			httpsServer.start();

			this.httpUrl = "http://" + strDomain + ":" + intPort + "/" + servName;
			if (sslOnly) {
				log.info("Services started (SSL Only) at\nhttps://" + strDomain + ":" + intPortSSL + "/" + servName);
			} else {
				log.info("Services started. Waiting for requests at\n" + this.httpUrl);
			}

			// Runs on JVM termination, stopping the servers and filters and then closing the
			// config.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					log.info("TERMSIG received at " + Utils.DF(new Date()));
					stopService();
					getConfig().close();
				}
			});
		} catch (Throwable t) {
			// Stops whatever was already started (graph, servers, filters) before rethrowing the
			// failure wrapped in a RuntimeException.
			stopService();
			log.info("USAGE EXAMPLE:\njava -jar osm2po.jar cmd=r path/to/graphFile.gph");
			throw new RuntimeException(t);
		}
	}

	/**
	 * Loads a PKCS12 keystore from service.ssl.keystore.path, or from the resource bundled next to
	 * this class when that key is absent, and builds a TLS context whose key managers present its
	 * certificate; no trust managers are given, so the platform defaults apply.
	 */
	private SSLContext createSSLContext() throws Exception {
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		String keystorePath = config.getProperty("service.ssl.keystore.path");
		char[] keystorePass = config.getProperty("service.ssl.keystore.pass", "osm2po").toCharArray();
		InputStream keystoreInputStream = null;
		if (keystorePath != null) {
			keystoreInputStream = new FileInputStream(keystorePath);
		} else {
			keystoreInputStream = getClass().getResourceAsStream("osm2po.int");
		}
		keystore.load(keystoreInputStream, keystorePass);
		keystoreInputStream.close();

		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keystore, keystorePass);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);
		return sslContext;
	}

	/**
	 * Affects the whole JVM: every later outgoing HttpsURLConnection uses this socket factory and
	 * every HttpURLConnection follows redirects.
	 */
	private void configureUrlHttpsConnection() throws Exception {

		// Use the default trust managers, which validate certificate chains
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, null, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		// and follow redirects
		HttpURLConnection.setFollowRedirects(true);
	}

	/**
	 * Closes the graph, stops the servers and shuts down all registered filters
	 */
	public void stopService() {
		// Each resource is checked for null, so this can run after a partly failed startService;
		// any exception is logged and swallowed.
		try {
			log.progress("Stopping Services");
			if (graph != null)
				graph.close();
			if (httpServer != null) {
				httpServer.stop(0);
				httpServer = null;
			}
			if (httpsServer != null) {
				httpsServer.stop(0);
				httpsServer = null;
			}
			// Filters are shut down in their load order, after both servers have stopped accepting
			// exchanges.
			for (ServiceFilter filter : filterList) {
				filter.shutDown();
			}
			log.info("Services stopped at " + Utils.DF(new Date()));
		} catch (Throwable t) {
			log.error(t);
		}
	}

	/**
	 * Answer with http-200 and headers for cross origin resource sharing
	 * 
	 * @param htx
	 *            Http-Exchange
	 */
	private void handleCors(HttpExchange htx) throws Exception {
		// Preflight answer for OPTIONS requests: the first requested header list and method are
		// echoed back so the browser lets the real cross-origin request through.
		Headers headers = htx.getResponseHeaders();
		headers.set("Access-Control-Allow-Origin", "*");

		List<String> acrh= htx.getRequestHeaders().get("Access-Control-Request-Headers");
		if (acrh != null && acrh.size() > 0) {
			headers.set("Access-Control-Allow-Headers", acrh.get(0));
		}

		List<String> acrm= htx.getRequestHeaders().get("Access-Control-Request-Method");
		if (acrm != null && acrm.size() > 0) {
			headers.set("Access-Control-Allow-Method", acrm.get(0));
		}
		
		// A length of 0 makes the exchange use chunked encoding; closing right away sends an empty
		// body.
		htx.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
		htx.close();
	}

	/**
	 * Write response with given http-code and headers for Cross Origin with
	 * wildcard (*)
	 * 
	 * @param ajaxResponse Bytes, up to 2GB here
	 * @param htx Http exchange
	 * @param httpCode Http status code
	 */
	private void writeResponse(byte[] ajaxResponse, HttpExchange htx, int httpCode) throws Exception {
		log.data("Response Length: " + Utils.DF(ajaxResponse.length));

		Headers headers = htx.getResponseHeaders();
		// The same Headers object was passed to the handlers, so a handler that set its own
		// Content-Type keeps it; only otherwise is plain UTF-8 text assumed.
		if (null == headers.get("Content-Type")) {
			headers.set("Content-Type", "text/plain; charset=utf-8");
		}
		headers.set("Access-Control-Allow-Origin", "*");
		// The exact byte length is announced, so the body must be written in full; an empty array
		// gives length 0, which the exchange treats as chunked.
		htx.sendResponseHeaders(httpCode, ajaxResponse.length);

		OutputStream body = htx.getResponseBody();
		body.write(ajaxResponse);
		body.flush();
		body.close();
	}

	/**
	 * Write file, override mime-type with settings from Config if a file
	 * extension matches. A plain call of this service returns the test-page
	 */
	private void writeResourceResponse(URI uri, HttpExchange htx) throws Exception {
		InputStream resourceStream = null;
		String mimeType = null;
		long size = 0;

		// Example: context "/Osm2poService" and request path "/Osm2poService/js/app.js" give
		// webDir plus "/js/app.js"; for context "/" the context is emptied so the whole path is
		// kept.
		if (null != webDir) {
			String context = htx.getHttpContext().getPath();
			if ("/".equals(context)) {
				context = "";
			}
			
			String path = uri.getPath();
			path = path.substring(context.length());
			path = webDir.getAbsolutePath() + path;

			// external file from the osm2po-web dir
			File extFile = new File(path);
			// Only regular files whose canonical path lies under webDir are served; anything else,
			// including paths that climb out with "..", falls through to the test page.
			if (extFile.isFile() && isInsideDir(extFile, webDir)) {
				resourceStream = new FileInputStream(extFile);
				size = extFile.length();
					
				// First configured suffix that the path ends with decides the type; HashMap order
				// is unspecified, so overlapping suffixes such as ".gz" and ".tar.gz" may match
				// either way.
				for (Map.Entry<String, String> entry : mimeTypeMap.entrySet()) {
					if (path.endsWith(entry.getKey())) {
						mimeType = entry.getValue();
						break;
					}
				}
			}
		}
		
		// Used both when no file matched and when webDir is missing; size stays 0, so the page is
		// sent chunked.
		if (null == resourceStream) {
			resourceStream = this.getClass().getResourceAsStream("osm2po.html");
			mimeType = "text/html";			
		}							
	
		OutputStream out = htx.getResponseBody();
		Headers headers = htx.getResponseHeaders();
		
		// Files without a configured mime type are offered as downloads instead of being
		// displayed.
		if (null == mimeType) {
			headers.set("Content-Disposition", "attachment");
		} else {
			headers.set("Content-Type", mimeType);			
		}
		htx.sendResponseHeaders(HttpURLConnection.HTTP_OK, size);

		final byte[] buf = new byte[2048];
		try {
			int n = resourceStream.read(buf);
			while (n != -1) {
				out.write(buf, 0, n);
				n = resourceStream.read(buf);
			}
			out.close();
		} finally {
			resourceStream.close();
		}
	}

	/**
	 * Canonical paths resolve "..", symbolic links and duplicate separators before the prefix
	 * test; appending the separator keeps a sibling like "osm2po-web2" from matching "osm2po-web".
	 */
	private static boolean isInsideDir(File file, File dir) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Good practice to speak the other's language
	 * 
	 * @param hx Http-exchange
	 */
	private String resolveLanguage(HttpExchange hx) {
		// Returns "" when the header is missing, which LangEnum.findByCode then resolves on its
		// own terms.
		String lang = "";
		try {
			List<String> localeList = hx.getRequestHeaders().get("Accept-language");
			if (null != localeList && localeList.size() > 0) {
				// Takes the first entry, drops any quality weight and region, e.g.
				// "de-DE,de;q=0.9,en;q=0.8" gives "de" and "en;q=0.5" gives "en".
				lang = localeList.get(0).split(",")[0];
				int q = lang.indexOf(";q=");
				if (q >= 0) {
					lang = lang.substring(0, q);
				}
				lang = lang.split("-")[0];
			}
		} catch (Exception e) {
			log.warn("Browser did not send Accept-language-Header");
		}
		return lang.toLowerCase().trim();
	}

	/**
	 * Reserves a heavy-request slot for the calling thread or throws ERR_TOO_MANY_HEAVY_REQUESTS
	 * once nMaxHeavyThreads threads hold one; a second call from the same thread adds no new
	 * entry.
	 */
	@Override
	public synchronized void checkResources() throws Exception {
		long threadId = Thread.currentThread().getId();
		
		if (heavyThreadIdSet.size() >= nMaxHeavyThreads) {
			throw new ServiceException(ErrorEnum.ERR_TOO_MANY_HEAVY_REQUESTS);
		}
		
		heavyThreadIdSet.add(threadId);
	}

	@Override
	public synchronized void resourcesReleased() {
		long threadId = Thread.currentThread().getId();
		heavyThreadIdSet.remove(threadId);
	}
	
	/**
	 * Main handler for serving ajax-requests and (static) resource-requests 
	 * via ajax
	 */
	@Override
	public void handle(HttpExchange htx) throws IOException {
		String i18n = resolveLanguage(htx); // de, en, pigeon...
		byte[] response = null;
		Headers headers = htx.getResponseHeaders();
		URI uri = htx.getRequestURI();

		// Parameters come only from the query string, e.g. "cmd=route&source=1" is split on "&"
		// into Properties; without a query the Properties stay empty and cmd becomes "".
		String query = uri.getQuery();
		Properties request;
		if (null == query) {
			request = new Properties();
		} else {
			String[] strParams = query.split("&");
			request = Utils.readArgsIntoProps(strParams);
		}

		String cmd = request.getProperty("cmd", "");

		int httpCode = ErrorEnum.OK.getHttpCode();
		try {
			// A filter returning true has fully answered the exchange; the return still passes
			// through finally, so postHandle of all filters runs for it too.
			for (ServiceFilter filter : filterList) {
				if (filter.preHandle(htx, cmd)) {
					return;
				}
			}
							
			String requestMethod = htx.getRequestMethod();
			// OPTIONS is handled before the GET check, otherwise preflights would be rejected as a
			// disallowed method.
			if ("OPTIONS".equals(requestMethod)) {
				handleCors(htx); // <--- here we leave
				return;
			}
			if (!"GET".equals(requestMethod)) {
				throw new ServiceException(ErrorEnum.ERR_HTTP_METHOD_NOT_ALLLOWED, requestMethod);
			}

			if ("init".equals(cmd)) { 
				// Server sends version, bounds, routers and poi-clazzes
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
				this.init2Json(baos, config, graph.getMinLat(), graph.getMinLon(), graph.getMaxLat(), graph.getMaxLon());
				response = baos.toByteArray();
			} else { 
				// find handler for this cmd, iterate through handlerList
				for (ServiceHandler handler : handlerList) {
					// Handlers signal "not mine" by returning null; one that returns a non-null
					// array, even an empty one, ends the search.
					response = handler.handle(cmd, config, graph, request, headers, this);
					if (null != response) {
						// first handler takes the responsibility. You have to make sure that
						// just one handler gets active
						break;
					}
				}					
			}
			// A null response means no handler took the command: an empty cmd serves a file or the
			// test page directly (response stays null, so writeResponse is skipped), any other cmd
			// is an error.
			if (null == response) { 
				// requests without "cmd" parameter will just return a mini-ajax-service-test-page 

				if (!"".equals(cmd)) {
					// request with invalid (=unknown) cmd
					throw new ServiceException(ErrorEnum.ERR_PARAMETER_INVALID, "cmd", cmd);
				}
				
				writeResourceResponse(uri, htx);
			}
		} catch (Throwable t) {
			ServiceException e = new ServiceException(t);
			httpCode = e.getHttpCode();
			LangEnum lang = LangEnum.findByCode(i18n);
			response  = ("#Error: " + e.getNumber() + "\n" + e.getLocalizedMessage(lang)).getBytes("UTF-8");
			if (ErrorEnum.ERR_UNEXPECTED_EXCEPTION == e.getError()) {
				log.fatal(e.getCause());
			}
		} finally {
			// Releases the heavy slot before filters see the outcome; success means the status
			// stayed at the OK code.
			resourcesReleased();
			for (ServiceFilter filter : filterList) {
				filter.postHandle(htx, ErrorEnum.OK.getHttpCode() == httpCode);
			}
		}

		// Writing happens after the finally block, so filters' postHandle runs before the response
		// body is sent.
		if (null != response) {
			try {
				writeResponse(response, htx, httpCode);
			} catch (Throwable wtf) {
				log.fatal(wtf);
			}
		}
	}

	/** 
	 * Programmatically add ServiceFilters to this Osm2poService via
	 * properties in the config.cfg like:
	 * 
	 * service.filter.0.class=my.package.MyServiceFilter
	 * 
	 * The Number "0" indicates the sort order. Filter are called
	 * sorted ascending.
	 * 
	 * All filters will be initialised here
	 * 
	 */
	private void initFiltersAndHandlers() {
		// Indices 0 to 127 are probed in ascending order, gaps allowed; a class that fails to load
		// or instantiate is logged and skipped without stopping startup.
		for (int i = 0; i <= 127; i++) {
			String key = "service.filter." + i + ".class";
			String val = config.getProperty(key);
			if (val != null) {
				try {
					Class<?> clazz = config.loadClass(val);
					ServiceFilter filter = (ServiceFilter) clazz.newInstance();
					filter.init(config, i);
					filterList.add(filter);
				} catch (Exception e) {
					log.error("Could not load service filter: " + val);
				}
			}
		}
		
		// External handlers are appended the same way.
		// example: 
		// service.ajax.55.class=my.package.MyPleaseDoServiceHandler
		
		for (int i = 0; i <= 127; i++) {
			String key = "service.ajax." + i + ".class";
			String val = config.getProperty(key);
			if (val != null) {
				try {
					Class<?> clazz = config.loadClass(val);
					handlerList.add((ServiceHandler) clazz.newInstance());
				} catch (Exception e) {
					log.error("Could not load service handler: " + val);
				}
			}
		}
		
		// Built-in handlers go last, after any configured ones, and are always present.
		handlerList.add(new PositionHandler());
		handlerList.add(new GeoHandler());
		handlerList.add(new RouteHandler());
		handlerList.add(new TspHandler());
		handlerList.add(new DebugHandler());		
		handlerList.add(new StateHandler());
		handlerList.add(new TileImageHandler());		
	}
	
	/**
	 * A Service does not build or import anything, it just reads a graph
	 */
	private static Graph openGraph(File graphFile, Config cfg) {
		// Bit 1 is always set and each enabled property ORs in its bit, e.g. inmemory plus reverse
		// gives 1|4|8 = 13; graph.support.raster sets both 0x10 and 0x20, the same bits as
		// raster.e and raster.v together.
		int graphSupports = 1; // default

		if (Boolean.valueOf(cfg.getProperty("graph.support.inmemory", "false"))) 
		  graphSupports |= 4;	

		if (Boolean.valueOf(cfg.getProperty("graph.support.edgeflags", "false"))) 
			graphSupports |= 2;	
	
		if (Boolean.valueOf(cfg.getProperty("graph.support.reverse", "false"))) 
			graphSupports |= 8;
		
		if (Boolean.valueOf(cfg.getProperty("graph.support.raster", "false"))) 
			graphSupports |= 0x30;
		
		if (Boolean.valueOf(cfg.getProperty("graph.support.raster.e", "false"))) 
			graphSupports |= 0x10;
		
		if (Boolean.valueOf(cfg.getProperty("graph.support.raster.v", "false"))) 
			graphSupports |= 0x20;
		
		if (Boolean.valueOf(cfg.getProperty("graph.support.barriers", "false"))) 
			graphSupports |= 0x40;
		
		if (Boolean.valueOf(cfg.getProperty("graph.support.extensions", "false"))) 
			graphSupports |= 0x80;
				
		// All config properties are passed through to the Graph as well.
		return new Graph(graphFile, cfg.getLog(), graphSupports, false, cfg.getProps());
	}
	
	
	/*
	 * Called "on-load" via cmd=init
	 * 
	 * Plain string-built JSON to save dependencies 
	 */
	private void init2Json(final OutputStream os, Config config, float lat1, float lon1, float lat2, float lon2) 
		throws Exception {

		// build node-clazzes
		List<Map.Entry<Byte, String>> ndClazzList = new ArrayList<Map.Entry<Byte, String>>(config.getNodeClazzes().entrySet());
		// Keys are sorted numerically so the client receives the classes in a stable order
		// regardless of map iteration order.
		Collections.sort(ndClazzList, new Comparator<Map.Entry<Byte, String>>() {
			@Override
			public int compare(Map.Entry<Byte, String> o1, Map.Entry<Byte, String> o2) {				
				return o1.getKey().compareTo(o2.getKey());
			}	
		});
		
		String poiClazzes = "[";
		for (Map.Entry<Byte, String> entry:ndClazzList) {
			// A comma is added before every entry except the first, since the string then holds
			// only "[".
			if (poiClazzes.length() > 1) {
				poiClazzes+= ",";
			}
			poiClazzes += "{\"clazz\":" + entry.getKey() + ",\"name\":\"" + entry.getValue() + "\"}";
		}
		poiClazzes+= "]";
		
		// build available router-classes
		List<Map.Entry<Integer, Class<? extends SingleTargetRouter>>> routerClassList = 
				new ArrayList<Map.Entry<Integer, Class<? extends SingleTargetRouter>>>(config.getRouterClasses().entrySet());
		Collections.sort(routerClassList, new Comparator<Map.Entry<Integer, Class<? extends SingleTargetRouter>>>() {
			@Override
			public int compare(Map.Entry<Integer, Class<? extends SingleTargetRouter>> o1,
					           Map.Entry<Integer, Class<? extends SingleTargetRouter>> o2) {				
				return o1.getKey().compareTo(o2.getKey());
			}	
		});
		
		String routers = "[";
		for (Map.Entry<Integer, Class<? extends SingleTargetRouter>> entry:routerClassList) {
			if (routers.length() > 1) {
				routers+= ",";
			}
			routers += "{\"id\":" + entry.getKey() + ",\"name\":\"" + entry.getValue().getSimpleName() + "\"}";
		}
		routers+= "]";


		// Example result shape:
		// {"version":"…","bounds":[minLat,minLon,maxLat,maxLon],"routers":[{"id":0,"name":"…"}],"poiClazzes":[{"clazz":1,"name":"…"}]}.
		String json = "{\"version\":\"" + Version.getVersion() + "\"," +
				      "\"bounds\":[" + lat1 + "," + lon1 + "," + lat2 + "," + lon2 + "]," +
				      "\"routers\":" + routers + "," +
				      "\"poiClazzes\":" + poiClazzes + "" +
				      "}";
		
		// getBytes without a charset uses the platform default encoding.
		os.write(json.getBytes());
	}
}
