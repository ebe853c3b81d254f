/*
 * Guards requests with per-client limits. During init it reads named RateLimit entries from
 * "service.filter.<index>.limit.<name>" plus options for basic auth, keystore, backup, refresh and
 * ttl (both in minutes), then starts a RateLimiter. Each request yields an IP key, an optional
 * credential key and the matching limit, and the limiter's status becomes either a 401 challenge,
 * for which preHandle returns true, or a ServiceException. shutDown stops the limiter that init
 * started.
 */
package de.cm.osm2po.service.filter;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Base64;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.service.ServiceFilter;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RateLimitFilter implements ServiceFilter {
	
	private static final char ENDPOINT_SEP = '$';
	private static final char USERPASS_SEP = '@';
	
	private RateLimiter rateLimiter;
	private Map<String, RateLimit> limitMap;
	private boolean allowBasicAuth;
	private Log log;
	
	

	@Override
	public void init(Config config, int index) {
		log = config.getLog(); 
		
		if (null == log) log = Log.stderr();
		
		// With index 2, the key "service.filter.2.limit.default" is stored under the map key
		// "default".
		String prefix = "service.filter." + index + ".";
		String limit = prefix + "limit.";
		int limitLen = limit.length();
		
		// Basic auth is on unless the property is set to something other than "true".
		allowBasicAuth = Boolean.valueOf(config.getProperty(prefix + "basicauth", "true"));
				
		File keystoreFile = null;
		String keystorePath = config.getProperty(prefix + "keystore");
		if (keystorePath != null) {
			keystoreFile = new File(keystorePath);
		}
				
		File backupFile = null;
		String backupPath = config.getProperty(prefix + "backup");
		if (backupPath != null) {
			backupFile = new File(backupPath);
		}
		
		// Minutes converted to milliseconds; the defaults are 1 and 5 minutes.
		long refreshInterval = 1000 * 60 * Long.parseLong(config.getProperty(prefix + "refresh", "1"));
		long maxIdle = 1000 * 60 * Long.parseLong(config.getProperty(prefix + "ttl", "5"));
		
		limitMap = new HashMap<>();	
		for (String limitKey : config) {
			if (limitKey.startsWith(limit)) {
				String key = limitKey.substring(limitLen);
				String val = config.getProperty(limitKey);
				// A malformed CSV value throws IllegalArgumentException and aborts init.
				RateLimit rateLimit = new RateLimit(val);
				limitMap.put(key, rateLimit);
			}
		}
				
		rateLimiter = new RateLimiter(config.getLog(), backupFile, refreshInterval, 10, maxIdle, keystoreFile).start();
	}
	

	@Override
	public boolean preHandle(HttpExchange htx, String endpoint) throws Exception {
		// "blocked" and "default" are reserved names. A limit named after the endpoint replaces
		// the default for that endpoint.
		RateLimit limitBlocked = limitMap.get("blocked");
		RateLimit limitDefault = limitMap.get("default");
		RateLimit limitEndpoint = limitMap.get(endpoint);
		if (limitEndpoint != null) {
			limitDefault = limitEndpoint;
		}
		
		String ip = htx.getRemoteAddress().getAddress().getHostAddress();
		if (limitEndpoint != null) {
			// Endpoint-specific limits are tracked under a separate key, for example ip + "$route"
			// for the endpoint route.
			ip = ip + ENDPOINT_SEP + endpoint;			
		}
		
		String authKey = null;
		// When basic auth is disabled, or no Authorization header is present, the x-api-key header
		// is used instead.
		final List<String> basicAuthList = allowBasicAuth ? htx.getRequestHeaders().get("Authorization") : null; 

		if (basicAuthList != null && basicAuthList.size() > 0) {			
			authKey = basicAuthList.get(0);
			if (authKey.startsWith("Basic ")) {
				authKey = authKey.substring(6);
				authKey = new String(Base64.decode(authKey));		
				String[] userpass = authKey.split(":", 2);
				if (userpass.length == 2 && checkEmail(userpass[0])) {
					// The key becomes user@<hash of the password>, so the plain password is
					// neither logged nor passed on.
					authKey = userpass[0] + USERPASS_SEP + Math.abs(userpass[1].hashCode());
					if (log.isEnabled(1)) {
						log.data("[BASICAUTH] '" + authKey + "' " + Utils.DF(new Date()));
					}
				}
				else {
					String user = userpass.length > 0 ? userpass[0] : "";
					log.warn("[BASICAUTH] '" + user + "' " + Utils.DF(new Date()));
				}				
			}
			else {
				log.error("Unexpected BasicAuth-Response");
			}
		}
		else {
			final List<String> xapiKeyList = htx.getRequestHeaders().get("x-api-key");
			if (xapiKeyList != null && xapiKeyList.size() > 0) {
				authKey = xapiKeyList.get(0);
			}
		}
		
		// Keeps a credential's usage of an endpoint with its own limit apart from its other usage.
		if (authKey != null && limitEndpoint != null) authKey = authKey + ENDPOINT_SEP + endpoint;
				
		int status = rateLimiter.validate(ip, authKey, limitDefault, limitBlocked);
		
		if (RateLimit.KEY_DDOS == status) {
			// Holds the handler thread for 10 seconds and then reports the request as
			// rate-limited.
			Thread.sleep(10000);
			status = RateLimit.KEY_RATELIMIT;
		}
			
		if (RateLimit.KEY_AUTHFAILED == status && allowBasicAuth) {
			try {
				// Answers with a 401 challenge and returns true. If sending fails, the code falls
				// through and throws ERR_UNAUTHORIZED.
				requestBasicAuth(htx);
				return true;
			}
			catch (Exception e) {
				log.error(e);
				// SWALLOW
			}
		}
		
		if (RateLimit.KEY_OK != status) {
			switch (status) {
				case RateLimit.KEY_EXPIRED:
					throw new ServiceException(ErrorEnum.ERR_ACCOUNT_EXPIRED);
				case RateLimit.KEY_AUTHFAILED:
					throw new ServiceException(ErrorEnum.ERR_UNAUTHORIZED);
				case RateLimit.KEY_RATELIMIT:
					throw new ServiceException(ErrorEnum.ERR_RATELIMIT_EXCEEDED);					
				// Any other non-OK status is treated as unauthorised.
				default:
					throw new ServiceException(ErrorEnum.ERR_UNAUTHORIZED);					
			}
		}
		else {
			return false;
		}
	}	
		

	@Override
	public void shutDown() {
		rateLimiter.shutdown();
	}

		
	@Override
	public void postHandle(HttpExchange htx, boolean success) {
		// Nothing todo here
	}
	

	private static void requestBasicAuth(HttpExchange htx) throws Exception {
		Headers headers = htx.getResponseHeaders();		
		headers.set("WWW-Authenticate", "BASIC realm=\"OSM2PO\"");
		// A length of 0 selects chunked encoding in HttpExchange. The exchange is closed at once,
		// so no body follows.
		htx.sendResponseHeaders(ErrorEnum.ERR_UNAUTHORIZED.getHttpCode(), 0);
		htx.close();
	}	
	
	
	private boolean checkEmail(String email) {
		// Only checks for an '@'; that is enough to accept "user@..." style names.
		return email != null && email.contains("@");
	}
}
