package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The WayTagResolver that Config uses unless "wayTagResolver.class" names another one: it
 * resolves the tags of ways by the rules of the config file:
 * <ul>
 * <li>"wayTag.&lt;key&gt;.&lt;value&gt; = clazz, km/h, flags": a way with this tag is valid, with this
 * clazz, default speed and flags. The flags are names of "wayFlags" joined by '|' (the first name
 * is bit 1, the next bit 2, ...) or a number. The first tag of a way that has a rule decides.</li>
 * <li>"oneway.forward", "oneway.reverse", "oneway.both": the values of the tag "oneway" for a
 * one-way along the node order, against it, and for both directions. Any other value gives an
 * unknown direction. Without the tag, "junction=roundabout" makes a one-way along the node order.</li>
 * <li>"levelCrossing": tags (key/value) that mark a level crossing.</li>
 * </ul>
 * A numeric "maxspeed" (km/h, or with " mph") replaces the default speed, "name" gives the name,
 * "junction=roundabout" the roundabout mark and "area=yes" the polygon mark.
 */
public class DefaultWayTagResolver implements WayTagResolver {

	private Map<String, int[]> rules;
	private Set<String> forward;
	private Set<String> reverse;
	private Set<String> both;
	private Set<String> levelCrossingTags;

	private int[] rule;
	private String name;
	private String oneWay;
	private String maxSpeed;
	private boolean roundabout;
	private boolean polygon;
	private boolean levelCrossing;
	private int kmh;
	private int oneWayType;

	public DefaultWayTagResolver() {
	}

	@Override
	public void open(Config config) {
		// A name's position in this list gives its flag bit: with "car, bike, foot", "car|foot"
		// gives 1 | 4 = 5.
		List<String> flagNames = list(config.getProperty("wayFlags", ""));
		rules = new HashMap<String, int[]>();
		for (String key : config) {
			if (key.startsWith("wayTag.")) {
				String tag = key.substring("wayTag.".length());
				int dot = tag.indexOf('.');
				List<String> fields = list(config.getProperty(key));
				int flags = 0;
				if (fields.size() > 2) {
					for (String flag : fields.get(2).split("\\|")) {
						flag = flag.trim();
						int bit = flagNames.indexOf(flag);
						// A name not in wayFlags must be a number, or open fails with
						// NumberFormatException.
						flags |= bit >= 0 ? 1 << bit : Integer.parseInt(flag);
					}
				}
				// A rule needs at least clazz and km/h, and the clazz must fit a byte.
				int[] rule = { Byte.parseByte(fields.get(0)), Integer.parseInt(fields.get(1)), flags };
				rules.put(tag.substring(0, dot) + "/" + tag.substring(dot + 1), rule);
			}
		}
		forward = new HashSet<String>(list(config.getProperty("oneway.forward", "")));
		reverse = new HashSet<String>(list(config.getProperty("oneway.reverse", "")));
		both = new HashSet<String>(list(config.getProperty("oneway.both", "")));
		levelCrossingTags = new HashSet<String>(list(config.getProperty("levelCrossing", "")));
	}

	/**
	 * Splits at commas and trims around them: " a , b " gives [a, b]. A blank value gives an empty
	 * list, not [""].
	 */
	static List<String> list(String value) {
		String[] items = value.trim().split("\\s*,\\s*");
		return 1 == items.length && items[0].isEmpty() ? Arrays.<String>asList() : Arrays.asList(items);
	}

	@Override
	public void close() {
	}

	/**
	 * Must run before each way's first tag. kmh and oneWayType are set by onTagsComplete instead.
	 */
	@Override
	public void onTags(long id) {
		rule = null;
		name = null;
		oneWay = null;
		maxSpeed = null;
		roundabout = false;
		polygon = false;
		levelCrossing = false;
	}

	@Override
	public void onTag(String key, String value) {
		// Once a rule has matched, a later tag with a rule does not replace it.
		if (null == rule) {
			rule = rules.get(key + "/" + value);
		}
		if ("name".equals(key)) {
			name = value;
		} else if ("oneway".equals(key)) {
			oneWay = value;
		} else if ("maxspeed".equals(key)) {
			maxSpeed = value;
		} else if ("junction".equals(key)) {
			roundabout = "roundabout".equals(value);
		} else if ("area".equals(key)) {
			polygon = "yes".equals(value);
		}
		levelCrossing |= levelCrossingTags.contains(key + "/" + value);
	}

	@Override
	public void onObj(String key, Object obj) {
	}

	@Override
	public void onTagsComplete() {
		kmh = null == rule ? 0 : rule[1];
		if (null != maxSpeed) {
			try {
				String speed = maxSpeed.trim();
				boolean mph = speed.endsWith("mph");
				if (mph) {
					speed = speed.substring(0, speed.length() - 3).trim();
				}
				// "30 mph" gives 30 * 1.609344 = 48.28, rounded to 48. The space before "mph" is
				// optional. Decimals such as "50.5" do not parse and keep the default speed.
				kmh = (int) Math.round(Integer.parseInt(speed) * (mph ? 1.609344 : 1.0));
			} catch (NumberFormatException e) {
				// "none", "walk", "DE:urban" and the like keep the default speed
			}
		}
		// A roundabout counts as forward only when "oneway" is absent. A value listed in several
		// sets takes the first set tested.
		if (null == oneWay) {
			oneWayType = roundabout ? 1 : 0;
		} else if (forward.contains(oneWay)) {
			oneWayType = 1;
		} else if (reverse.contains(oneWay)) {
			oneWayType = -1;
		} else if (both.contains(oneWay)) {
			oneWayType = 0;
		} else {
			oneWayType = -2;
		}
	}

	@Override
	public boolean isValid() {
		return null != rule;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public byte getClazz() {
		return null == rule ? 0 : (byte) rule[0];
	}

	@Override
	public int getFlags() {
		return null == rule ? 0 : rule[2];
	}

	@Override
	public int getCustom() {
		return 0;
	}

	@Override
	public int getSpeedInKmh() {
		return kmh;
	}

	@Override
	public boolean isLevelCrossing() {
		return levelCrossing;
	}

	@Override
	public boolean isRoundabout() {
		return roundabout;
	}

	@Override
	public boolean isPolygon() {
		return polygon;
	}

	@Override
	public int getOneWayType() {
		return oneWayType;
	}
}
