package de.cm.osm2po.service.errors;

/**
 * The languages of the error messages; the language code is the suffix of the message keys
 * (ERR.&lt;number&gt;.&lt;lang&gt;).
 */
public enum LangEnum {

	Default;

	/**
	 * @return the language for a code from the request, or Default
	 */
	public static LangEnum findByCode(String code) {
		throw new UnsupportedOperationException("[E]");
	}

	public String getLang() {
		throw new UnsupportedOperationException("[E]");
	}
}
