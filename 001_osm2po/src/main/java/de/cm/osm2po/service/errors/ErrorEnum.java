/*
 * Maps each service error to a fixed error number and an HTTP status, and builds its text from a
 * properties resource that is loaded once when the class initialises. A message is looked up as
 * "ERR.<number>.<lang>", then as "ERR.<number>", and otherwise falls back to an empty string. The
 * result is then filled in with MessageFormat arguments. ServiceException picks a constant, stores
 * the arguments and delegates to it for message and status.
 */
package de.cm.osm2po.service.errors;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

public enum ErrorEnum {
	OK(0, 200), 
	ERR_ROUTE_NOT_FOUND(1, 404), 
	ERR_TSP_NOT_FOUND(2, 404), 
	ERR_TSP_TOO_FEW_STATIONS(3, 400), 
	ERR_ROUTER_NOT_FOUND(10, 400), 
	ERR_PARAMETER_INVALID(100, 400), 
	ERR_SOURCE_TARGET_EQUAL(110, 400), 
	ERR_SOURCE_INVALID(111, 400), 
	ERR_TARGET_INVALID(112, 400), 
	ERR_SOURCE_NOT_FOUND(121, 404),
	ERR_TARGET_NOT_FOUND(122, 404),
	ERR_CLOSEST_VERTEX_NOT_FOUND(301, 404), 
	ERR_CLOSEST_OVERLAYNODE_NOT_FOUND(302, 404), 
	ERR_TOO_MANY_HEAVY_REQUESTS(401, 509), 
	ERR_OUT_OF_MEMORY(402, 507), 
	ERR_RATELIMIT_EXCEEDED(403, 429), 
	ERR_HTTP_METHOD_NOT_ALLLOWED(404, 405),
	ERR_UNAUTHORIZED(405, 401), 
	ERR_ACCOUNT_EXPIRED(406, 423),
	ERR_UNEXPECTED_EXCEPTION(900, 500),
	ERR_UNEXPECTED_ILLEGAL_ARGUMENT(901, 400), 
	ERR_UNEXPECTED_NUMBER_FORMAT(902, 400), 
	ERR_UNEXPECTED_UNSUPPORTED_OPERATION(903, 501), 
	ERR_UNEXPECTED_ILLEGAL_STATE(904, 500);

	private static Properties messages;
	private int number;
	private int httpCode;

	static {
		try {
			messages = new Properties();
			// The resource name is resolved relative to ServiceException's package, which is this
			// enum's package too. If the resource is absent, messages stays empty and every lookup
			// yields "".
			InputStream is = ServiceException.class.getResourceAsStream("errors.i18n");
			if (is != null) {
				messages.load(is);
				is.close();
			}
		} 
		catch (Exception e) {
			// A failed load aborts class initialisation, so any later use of the enum fails
			// instead of running without messages.
			throw new RuntimeException(e);
		}
	};

	
	private static String getLocalizedMessage(LangEnum lang, int errNo, Object ... args) {
		String key = ("ERR." + errNo);		
		if (null == lang) lang = LangEnum.Default;
		// For ERR_ROUTE_NOT_FOUND and a language whose getLang() returns "de", the key "ERR.1.de"
		// is tried first and "ERR.1" second.
		String m = messages.getProperty(key + "." + lang.getLang());
		if (null == m) m = messages.getProperty(key);
		if (null == m) m = "";
		// Even with no arguments, the text passes through MessageFormat, so single quotes in the
		// resource must be doubled to appear.
		if (args != null) m = MessageFormat.format(m, args);
		return m;
	}

	
	ErrorEnum(int number, int httpCode) {
		this.number = number;
		this.httpCode = httpCode;
	}

	
	public int getNumber() {
		return number;
	}
	

	public int getHttpCode() {
		return httpCode;
	}
	

	public String getMessage(LangEnum lang, Object ... args) {
		return getLocalizedMessage(lang, number, args);
	}	
	
	
	@Override
	public String toString() {
		// Uses the default language, for example "1: " followed by the default text of
		// ERR_ROUTE_NOT_FOUND.
		return getNumber() + ": " + getMessage(null);
	}
}
