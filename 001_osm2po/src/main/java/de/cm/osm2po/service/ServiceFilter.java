package de.cm.osm2po.service;

import com.sun.net.httpserver.HttpExchange;

import de.cm.osm2po.Config;

/**
 * Interface that allows to set up filters that
 * 
 * - pre-process client-requests
 * - pre-process or generate server responses
 * - post process requests and/or server responses
 * - log server statistics
 * 
 *
 */
public interface ServiceFilter {
	
	/**
	 * sort is the index from the service.filter.<n>.class key, 0 to 127.
	 */
	public void init(Config config, int sort);
	/**
	 * Return true only when the filter has answered the exchange itself.
	 */
	public boolean preHandle(HttpExchange htx, String cmd) throws Exception;
	/**
	 * Called after every request, also after failures.
	 */
	public void postHandle(HttpExchange htx, boolean success);
	public void shutDown();
}
