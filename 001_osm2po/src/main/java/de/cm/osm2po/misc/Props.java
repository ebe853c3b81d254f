package de.cm.osm2po.misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Properties whose values may name other keys as placeholders in brackets: with prefix=demo,
 * "[prefix]_2po.log" reads as "demo_2po.log". A key without a value stays as written. Iterates
 * over its keys, sorted, and remembers when it was last changed.
 */
public class Props extends Properties implements Iterable<String> {

	private static final long serialVersionUID = 1L;

	private final boolean raw;
	private long lastModified = System.currentTimeMillis();

	public Props() {
		this(false);
	}

	/**
	 * Raw properties give their values as written, without resolving placeholders.
	 */
	public Props(boolean raw) {
		this.raw = raw;
	}

	/**
	 * Takes the given properties as defaults.
	 */
	public Props(Properties defaults) {
		super(defaults);
		this.raw = false;
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		// setProperty goes through put, so it stamps the time too.
		lastModified = System.currentTimeMillis();
		return super.put(key, value);
	}

	@Override
	public synchronized Object remove(Object key) {
		lastModified = System.currentTimeMillis();
		return super.remove(key);
	}

	@Override
	public synchronized void load(InputStream inStream) throws IOException {
		super.load(inStream);
		lastModified = System.currentTimeMillis();
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getRawProperty(String key) {
		return super.getProperty(key);
	}

	@Override
	public String getProperty(String key) {
		String val = super.getProperty(key);
		// A missing key stays null, so getProperty(key, default) can apply its default.
		return raw || null == val ? val : resolve(val, 0);
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		String val = getProperty(key);
		return null == val ? defaultValue : val;
	}

	private String resolve(String s, int depth) {
		int x1 = s.indexOf('[');
		// Nesting stops after 10 levels, so keys that name each other in a cycle end with
		// placeholders left as written instead of recursing forever.
		while (x1 != -1 && depth < 10) {
			int x2 = s.indexOf(']', x1);
			if (x2 == -1) {
				break;
			}
			// Looks up the raw value (defaults included) and resolves it here, so the depth keeps
			// counting.
			String val = super.getProperty(s.substring(x1 + 1, x2));
			if (val != null) {
				val = resolve(val, depth + 1);
				s = s.substring(0, x1) + val + s.substring(x2 + 1);
				// Searching goes on after the inserted value, so brackets it holds are not
				// resolved again at this level.
				x1 = s.indexOf('[', x1 + val.length());
			} else {
				// An unknown name stays as written, brackets included; e.g. "[nokey]" is kept.
				x1 = s.indexOf('[', x1 + 1);
			}
		}
		return s;
	}

	/**
	 * A copy in which the placeholders in the keys are resolved, e.g. "[prefix].cmd" becomes
	 * "demo.cmd".
	 */
	public Props expandKeys() {
		Props props = new Props(raw);
		for (Map.Entry<Object, Object> entry : entrySet()) {
			// Only the own entries are copied, not the defaults; keys that resolve to the same
			// name overwrite each other.
			props.put(resolve((String) entry.getKey(), 0), entry.getValue());
		}
		return props;
	}

	/**
	 * A copy in which the keys of each case section, "case.key", are also set as "key", case by
	 * case in the given order, so the later case wins.
	 */
	public Props copyCase(String[] cases) {
		Props props = new Props(raw);
		// putAll copies the own entries only, not the defaults.
		props.putAll(this);
		for (String c : cases) {
			String prefix = c + ".";
			for (Map.Entry<Object, Object> entry : entrySet()) {
				String key = (String) entry.getKey();
				// A key that is just "case." is skipped, so no empty key is made.
				if (key.startsWith(prefix) && key.length() > prefix.length()) {
					props.put(key.substring(prefix.length()), entry.getValue());
				}
			}
		}
		return props;
	}

	@Override
	public Iterator<String> iterator() {
		// The names include those of the defaults.
		List<String> keys = new ArrayList<String>(stringPropertyNames());
		Collections.sort(keys);
		return keys.iterator();
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		for (String key : this) {
			// Values as written, with placeholders unresolved.
			sb.append(key).append('=').append(getRawProperty(key)).append('\n');
		}
		return sb.toString();
	}
}
