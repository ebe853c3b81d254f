/*
 * Fetches a map tile image from a remote tile server and passes its bytes through, setting
 * Content-Type from the file extension of the tile URL. The map parameter picks a URL template
 * from a static table, and the request's parameters, together with the chosen subdomain, are used
 * to fill the template. Any failure is logged and answered with a text body instead of an image.
 */
package de.cm.osm2po.service.ajax;

import com.sun.net.httpserver.Headers;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceResourcesChecker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Fetches and returns map tiles.
 * Default is openstreetmap.org mapnik tiles.
 *
 */
public class TileImageHandler implements ServiceHandler {
	
	/**
	 * Maps tile layer names to URL templates whose bracketed placeholders are filled from the
	 * request.
	 */
	private static Properties tiles = new Properties();
	
	static {
		tiles.setProperty("relief", "https://maps-for-free.com/layer/relief/z[z]/row[y]/[z]_[x]-[y].jpg");
		
		tiles.setProperty("mapnik", "http://[abc].tile.openstreetmap.org/[z]/[x]/[y].png");
		tiles.setProperty("humanitarian", "http://[abc].tile.openstreetmap.fr/hot/[z]/[x]/[y].png");
		
		tiles.setProperty("hikebike", "http://[abc].tiles.wmflabs.org/hikebike/[z]/[x]/[y].png");
	}

	public TileImageHandler() {
	}

	@Override
	public byte[] handle(String cmd, Config config, Graph graph, Properties request, Headers responseHeaders, ServiceResourcesChecker resourcesChecker) throws Exception {

		byte[] response = null;

		if ("tile".equals(cmd)) {
		    
		    resourcesChecker.checkResources();
		    
			try {
				String map = request.getProperty("map", "mapnik");
				// A map value that is not a known name is returned as is; it is then used as the
				// template only if it starts with "http", otherwise the default layer is used.
				String surl = tiles.getProperty(map, map);

				if(!surl.startsWith("http")) {
					surl = tiles.getProperty("mapnik");
				}

				String abc = request.getProperty("abc", "a"); // subdomain for [abc]
				
				// The template and subdomain are stored in a Props built over the request, and the
				// url is read back from it; that value is what gets fetched.
				Props props = new Props(request);
				props.setProperty("url", surl);
				props.setProperty("abc", abc);
				surl = props.getProperty("url");

				// mime type is looked up by file extension
				String ext = surl.substring(surl.lastIndexOf("."));
				// The extension includes its dot, so ".png" looks up "service.mime.png", and
				// image/png is the fallback. A URL without a dot makes substring throw, which ends
				// up in the catch block below.
				String mime = config.getProperty("service.mime" + ext, "image/png");

				URL url = new URL(surl);
				InputStream is = url.openStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				try {
					int n = is.read(buf);
					while (n != -1) {
						baos.write(buf, 0, n);
						n = is.read(buf);
					}
				} finally {
					// The stream is closed in finally, so a failed read does not leave the
					// connection open before the exception reaches the catch.
					is.close();
				}

				responseHeaders.set("Content-Type", mime);
				response = baos.toByteArray();
				baos.close();
			} catch (Exception e) {
				config.getLog().error(e);
				// On failure no Content-Type is set, and the body holds the exception text
				// followed by the table of known tile maps.
				response = (e.toString() + "\n\nSupported tile maps:\n" + tiles.toString()).getBytes();
			}
		}

		return response;
	}
}
