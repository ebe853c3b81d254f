/*
 * Starts one HTTP service for the whole class on a small town graph, written as OSM XML into a
 * temporary folder and converted with cmd=tjg, then checks its replies through get, which returns
 * the status code and body. The configuration adds a rate-limit filter and a FuzzyRouter as router
 * 1. The port comes from freePortPair, which also checks the next port, used by the HTTPS test.
 * All tests share the running service and its filter, and only the rate-limit test calls cmd=fv.
 * ServiceHelpersTest reuses buildGraph.
 */
package de.cm.osm2po.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;

public class Osm2poServiceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Osm2poService service;
	private static String url;
	private static int port;

	/**
	 * Builds the graph of a small town: A Street runs 1-2-3, B Street 2-4, C Street 4-5 (2 km).
	 */
	static File buildGraph(File dir) throws Exception {
		File osm = new File(dir, "town.osm");
		FileWriter w = new FileWriter(osm);
		w.write("<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
				+ "<node id='1' lat='52.500' lon='13.400'/>\n<node id='2' lat='52.500' lon='13.402'/>\n"
				+ "<node id='3' lat='52.500' lon='13.404'/>\n<node id='4' lat='52.502' lon='13.402'/>\n"
				+ "<node id='5' lat='52.520' lon='13.402'/>\n"
				+ "<way id='10'><nd ref='1'/><nd ref='2'/><nd ref='3'/>"
				+ "<tag k='highway' v='residential'/><tag k='name' v='A Street'/></way>\n"
				+ "<way id='11'><nd ref='2'/><nd ref='4'/>"
				+ "<tag k='highway' v='residential'/><tag k='name' v='B Street'/></way>\n"
				+ "<way id='12'><nd ref='4'/><nd ref='5'/>"
				+ "<tag k='highway' v='residential'/><tag k='name' v='C Street'/></way>\n</osm>\n");
		w.close();
		// The converter writes town_2po.gph into dir; this method does not check it, while start
		// asserts the file exists.
		Main.main(new String[] { "prefix=town", "workDir=" + dir, "cmd=tjg", osm.getPath() });
		return new File(dir, "town_2po.gph");
	}

	@BeforeClass
	public static void start() throws Exception {
		File dir = tmp.newFolder("town");
		assertTrue(buildGraph(dir).isFile());
		port = freePortPair();
		service = new Osm2poService();
		// Each setting is one key=value string; filter 0 has a default limit and a separate one
		// for cmd=fv.
		service.startService(new Config("prefix=town", "workDir=" + dir, "cmd=r", "service.port=" + port,
				"service.filter.0.class=de.cm.osm2po.service.filter.RateLimitFilter",
				"service.filter.0.limit.default=100,1,0,0", "service.filter.0.limit.fv=2,60,0,0",
				"router.1.class=de.cm.osm2po.routing.FuzzyRouter"));
		// The URL ends with "?", so get only appends the query.
		url = "http://localhost:" + port + "/Osm2poService?";
	}

	@AfterClass
	public static void stop() {
		// service stays null if start failed before assigning it.
		if (service != null) service.stopService();
	}

	@Test
	public void initSendsVersionBoundsAndRouters() throws Exception {
		String[] resp = get("cmd=init");
		assertEquals("200", resp[0]);
		assertTrue(resp[1], resp[1].startsWith("{\"version\":"));
		assertTrue(resp[1], resp[1].contains("\"bounds\":[52.5"));
		assertTrue(resp[1], resp[1].contains("\"routers\":[{\"id\":0,\"name\":\"DefaultRouter\"},{\"id\":1,\"name\":\"FuzzyRouter\"}]"));
	}

	@Test
	public void routeFromPositionToPositionAsCsvAndGeoJson() throws Exception {
		// The target uses ";" and the next query ",", so both separators are accepted. The CSV has
		// one line per edge, the last field the quoted street name.
		String[] resp = get("cmd=fr&source=52.5,13.4&target=52.502;13.402");
		assertEquals(resp[1], "200", resp[0]);
		String[] lines = resp[1].split("\n");
		assertEquals(resp[1], 2, lines.length);
		assertTrue(lines[0], lines[0].endsWith(",\"A Street\""));
		assertTrue(lines[1], lines[1].endsWith(",\"B Street\""));
		resp = get("cmd=fr&source=52.5,13.4&target=52.502,13.402&format=geojson&findShortestPath=true");
		assertTrue(resp[1], resp[1].startsWith("{\"type\":\"FeatureCollection\""));
		assertTrue(resp[1], resp[1].contains("\"name\":\"B Street\""));
	}

	@Test
	public void routeWithTheRouterOfRouterId() throws Exception {
		String[] resp = get("cmd=fr&routerId=1&source=52.5,13.4&target=52.52,13.402");
		assertEquals(resp[1], "200", resp[0]);
		assertTrue(resp[1], resp[1].startsWith("7,4,5,"));
		// There is no router with id 2, so the request is refused with 400.
		assertEquals("400", get("cmd=fr&routerId=2&source=1&target=2")[0]);
	}

	@Test
	public void errorsAnswerWithNumberCodeAndMessage() throws Exception {
		// An error answer is the HTTP status, then a body of "#Error: ", the error number, a
		// newline and the message, joined here by "|".
		assertEquals("400|#Error: 100\nParameter cmd has an invalid value: xyz", String.join("|", get("cmd=xyz")));
		assertEquals("400|#Error: 111\nSource invalid: abc", String.join("|", get("cmd=fr&source=abc&target=1")));
	}

	@Test
	public void rateLimitFilterRefusesPastTheLimit() throws Exception {
		assertEquals("200", get("cmd=fv&lat=52.5&lon=13.4")[0]);
		assertEquals("200", get("cmd=fv&lat=52.5&lon=13.4")[0]);
		// The third fv call within the limit is refused, while init afterwards is still answered,
		// so the fv limit is not the one init counts against.
		assertEquals("429|#Error: 403\nRate limit exceeded", String.join("|", get("cmd=fv&lat=52.5&lon=13.4")));
		assertEquals("200", get("cmd=init")[0]);
	}

	@Test
	public void outgoingHttpsStillChecksCertificates() throws Exception {
		// the service's own certificate is self-signed, so no default connection may trust it
		try {
			// port + 1 is the second port freePortPair found free; the test only passes if the
			// handshake fails rather than an answer or other error arriving.
			new URL("https://localhost:" + (port + 1) + "/Osm2poService?cmd=init").openStream().close();
			fail();
		} catch (SSLHandshakeException expected) {
		}
	}

	@Test
	public void startOnCorruptGraphFailsWithTheOpenError() throws Exception {
		File dir = tmp.newFolder("corrupt");
		byte[] head = Files.readAllBytes(new File(tmp.getRoot(), "town/town_2po.gph").toPath());
		// Only the first 40 bytes of the valid graph, so the file begins like a graph but ends
		// early.
		Files.write(new File(dir, "bad_2po.gph").toPath(), Arrays.copyOf(head, 40)); // a cut file
		Config config = new Config("prefix=bad", "workDir=" + dir, "cmd=r");
		try {
			new Osm2poService().startService(config);
			fail();
		} catch (RuntimeException e) {
			// The RuntimeException must carry the error from opening the graph as its cause, and
			// that cause must not be a NullPointerException.
			assertTrue(e.toString(), e.getCause() != null && !(e.getCause() instanceof NullPointerException));
		} finally {
			config.close();
		}
	}

	private static String[] get(String query) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url + query).openConnection();
		int code = con.getResponseCode();
		// HttpURLConnection throws from getInputStream for codes of 400 and up, so those bodies
		// are read from the error stream.
		InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream();
		String body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		is.close();
		return new String[] { String.valueOf(code), body };
	}

	private static int freePortPair() throws Exception {
		for (;;) {
			// Binds an ephemeral port and the one after it; both are closed again before
			// returning, so they are free at that moment but not held. If the second bind fails,
			// the loop tries again.
			try (ServerSocket s1 = new ServerSocket(0); ServerSocket s2 = new ServerSocket(s1.getLocalPort() + 1)) {
				return s1.getLocalPort();
			} catch (Exception e) {
				// next try
			}
		}
	}
}
