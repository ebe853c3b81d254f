package de.cm.osm2po.service.errors;

/**
 * The languages of the error messages; the language code is the suffix of the message keys
 * (ERR.&lt;number&gt;.&lt;lang&gt;).
 */
public enum LangEnum {

	Default("en");

	private String lang;

	LangEnum(String lang) {
		this.lang = lang;
	}

	/**
	 * @return the language for a code from the request, or Default
	 */
	public static LangEnum findByCode(String code) {
		for (LangEnum lang : values()) {
			// Case is ignored; a null or unknown code gives Default.
			if (lang.lang.equalsIgnoreCase(code)) return lang;
		}
		return Default;
	}

	public String getLang() {
		return lang;
	}
}
