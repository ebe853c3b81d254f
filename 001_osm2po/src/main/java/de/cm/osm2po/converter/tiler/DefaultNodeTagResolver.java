package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The NodeTagResolver that Config uses unless "nodeTagResolver.class" names another one: it
 * resolves the tags of nodes by the rules of the config file:
 * <ul>
 * <li>"nodeTag.&lt;key&gt;.&lt;value&gt; = clazz": a node with this tag gets this clazz; the first
 * tag of a node that has a rule decides ("nodeClazz.&lt;clazz&gt;.name" names it for the
 * service).</li>
 * <li>"nodeBarrier": tags (key/value) that make a node a barrier.</li>
 * <li>"levelCrossing": tags (key/value) that mark a level crossing.</li>
 * </ul>
 * Every node is valid, "name" gives the name and the position is kept as it is.
 */
public class DefaultNodeTagResolver implements NodeTagResolver {

	/**
	 * Keys are "key/value": "nodeTag.highway.traffic_signals" gives "highway/traffic_signals".
	 */
	private Map<String, Byte> rules;
	private Set<String> barrierTags;
	private Set<String> levelCrossingTags;

	private byte clazz;
	private String name;
	private boolean barrier;
	private boolean levelCrossing;

	public DefaultNodeTagResolver() {
	}

	@Override
	public void open(Config config) {
		rules = new HashMap<String, Byte>();
		for (String key : config) {
			if (key.startsWith("nodeTag.")) {
				String tag = key.substring("nodeTag.".length());
				int dot = tag.indexOf('.');
				// The key is split at its first dot only, so a value may hold dots but a key may
				// not. Byte.valueOf rejects a clazz outside -128..127.
				rules.put(tag.substring(0, dot) + "/" + tag.substring(dot + 1),
						Byte.valueOf(config.getProperty(key).trim()));
			}
		}
		barrierTags = new HashSet<String>(DefaultWayTagResolver.list(config.getProperty("nodeBarrier", "")));
		levelCrossingTags = new HashSet<String>(DefaultWayTagResolver.list(config.getProperty("levelCrossing", "")));
	}

	@Override
	public void close() {
	}

	/**
	 * Resets all per-node state. It must run before the node's first tag, or the previous node's
	 * results carry over.
	 */
	@Override
	public void onTags(long id) {
		clazz = 0;
		name = null;
		barrier = false;
		levelCrossing = false;
	}

	@Override
	public void onCoordinate(double lat, double lon) {
	}

	@Override
	public void onTag(String key, String value) {
		// A parser may send a tag without key (QuadTilesParser without "parser.tag").
		if (null == key) {
			return;
		}
		String tag = key + "/" + value;
		// 0 means no rule so far, so a rule whose clazz is 0 does not stop later tags from
		// deciding.
		if (0 == clazz) {
			Byte rule = rules.get(tag);
			clazz = null == rule ? 0 : rule;
		}
		// A later "name" tag overwrites an earlier one.
		if ("name".equals(key)) {
			name = value;
		}
		barrier |= barrierTags.contains(tag);
		levelCrossing |= levelCrossingTags.contains(tag);
	}

	@Override
	public void onObj(String key, Object obj) {
	}

	@Override
	public void onTagsComplete() {
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public byte getClazz() {
		return clazz;
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public int getCustom() {
		return 0;
	}

	@Override
	public boolean isLevelCrossing() {
		return levelCrossing;
	}

	@Override
	public boolean isBarrier() {
		return barrier;
	}
}
