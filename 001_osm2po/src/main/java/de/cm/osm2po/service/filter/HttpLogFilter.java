/*
 * Writes one debug log entry per request, holding the client IP, a timestamp, the method, the URI
 * and every request header. The values of credential headers are masked. The filter keeps no
 * per-request state and never stops a request.
 */
package de.cm.osm2po.service.filter;

import com.sun.net.httpserver.HttpExchange;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.service.ServiceFilter;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class HttpLogFilter implements ServiceFilter {

	private Log log;
	
	
	@Override
	public void init(Config config, int index) {
		log = config.getLog();
	}

	
	@Override
	public void shutDown() {
		// nothing to do here ...
	}

	
	@Override
	public boolean preHandle(HttpExchange htx, String cmd) throws Exception {
		StringBuilder sb = new StringBuilder(1024);
		String ip = htx.getRemoteAddress().getAddress().getHostAddress();
		sb.append('[').append(ip).append("] ").append(Utils.DF(new Date()));
		// Entry layout: "[ip] time" on the first line, then the method and URI, then one
		// "name=value" line per header.
		sb.append('\n').append(htx.getRequestMethod()).append(' ').append(htx.getRequestURI());
		for (Map.Entry<String, List<String>> header : htx.getRequestHeaders().entrySet()) {
			String hkey = header.getKey();
			// Header values are a list, so toString gives "[v1, v2]"; a masked header is shown as
			// "[***]" whatever it holds.
			String hval = header.getValue().toString();
			// credentials are not written to the log
			if ("Authorization".equalsIgnoreCase(hkey) || "x-api-key".equalsIgnoreCase(hkey)) hval = "[***]";
			sb.append('\n').append(hkey).append("=").append(hval);
		}
		log.debug(sb.toString());
		
		// Returns false, the same value RateLimitFilter returns for a request that may proceed;
		// that filter returns true only after answering the exchange itself.
		return false;
	}

	
	@Override
	public void postHandle(HttpExchange htx, boolean success) {
		// Nothing to do here ...
	}
	
}
