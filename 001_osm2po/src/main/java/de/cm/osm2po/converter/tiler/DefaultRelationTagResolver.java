package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The RelationTagResolver that Config uses unless "relationTagResolver.class" names another one: it
 * resolves the tags of relations by the rules of the config file:
 * "relationTag.&lt;key&gt;.&lt;value&gt; = clazz[, numberKey]" makes a relation with this tag valid,
 * with this clazz; if numberKey is given, the number 0 to 15 in that tag of the relation is added
 * to the clazz (e.g. admin_level of a boundary). The first tag that has a rule decides. The upper
 * four bits of the clazz are its main clazz: -128 restriction, -64 and -48 polygons. "name" gives
 * the name.
 */
public class DefaultRelationTagResolver implements RelationTagResolver {

	private Map<String, String[]> rules;
	private Map<String, String> tags = new HashMap<String, String>();

	private String[] rule;
	private byte clazz;

	public DefaultRelationTagResolver() {
	}

	@Override
	public void open(Config config) {
		rules = new HashMap<String, String[]>();
		for (String key : config) {
			if (key.startsWith("relationTag.")) {
				String tag = key.substring("relationTag.".length());
				int dot = tag.indexOf('.');
				List<String> fields = DefaultWayTagResolver.list(config.getProperty(key));
				// Fields: [0] the clazz, [1] the optional key of the number tag.
				rules.put(tag.substring(0, dot) + "/" + tag.substring(dot + 1), fields.toArray(new String[0]));
			}
		}
	}

	@Override
	public void close() {
	}

	@Override
	public void onTags(long id) {
		rule = null;
		tags.clear();
	}

	@Override
	public void onTag(String key, String value) {
		if (null == rule) {
			rule = rules.get(key + "/" + value);
		}
		// Every tag is kept, the last value per key, for the number lookup and for getName.
		tags.put(key, value);
	}

	@Override
	public void onTagsComplete() {
		clazz = 0;
		if (null != rule) {
			int c = Integer.parseInt(rule[0]);
			if (rule.length > 1) {
				try {
					// A missing tag becomes "null" here and fails to parse, so the clazz stays as
					// the rule gives it. Rule -64 with admin_level=8 gives -56, whose upper four
					// bits are still -64.
					int number = Integer.parseInt(String.valueOf(tags.get(rule[1])).trim());
					// Only 0..15 fit the lower four bits. The main clazz is kept only if the
					// rule's own lower four bits are zero.
					if (number >= 0 && number <= 15) {
						c += number;
					}
				} catch (NumberFormatException e) {
					// no number: the clazz stays as the rule gives it
				}
			}
			clazz = (byte) c;
		}
	}

	@Override
	public boolean isValid() {
		return null != rule;
	}

	@Override
	public String getName() {
		return tags.get("name");
	}

	@Override
	public byte getClazz() {
		return clazz;
	}

	@Override
	public int getFlags() {
		return 0;
	}
}
