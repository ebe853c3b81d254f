/*
 * Feeds tag lists to a DefaultWayTagResolver opened on a Config that sets only workDir, and
 * compares clazz, speed, flags and one-way type. The same resolver is reused, so resolve starts
 * each way with onTags and ends it with onTagsComplete before reading the getters.
 */
package de.cm.osm2po.converter.tiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.cm.osm2po.Config;

public class DefaultWayTagResolverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** "clazz,km/h,flags,one-way type" of a way with the tags key, value, ... */
	private static String resolve(WayTagResolver resolver, String... tags) {
		// Starts a fresh way; without it tags from the previous call would mix in.
		resolver.onTags(1);
		for (int i = 0; i < tags.length; i += 2) {
			resolver.onTag(tags[i], tags[i + 1]);
		}
		resolver.onTagsComplete();
		// The getters are only read for valid ways.
		if (!resolver.isValid()) {
			return "invalid";
		}
		return resolver.getClazz() + "," + resolver.getSpeedInKmh() + "," + resolver.getFlags() + ","
				+ resolver.getOneWayType();
	}

	@Test
	public void shippedRulesDecideClazzSpeedAndDirection() {
		Config config = new Config("workDir=" + tmp.getRoot());
		WayTagResolver resolver = new DefaultWayTagResolver();
		// open must come before the first resolve.
		resolver.open(config);

		assertEquals("15,70,7,0", resolve(resolver, "highway", "primary", "name", "Main"));
		assertEquals("Main", resolver.getName());
		assertEquals("11,120,1,1", resolve(resolver, "highway", "motorway", "oneway", "yes"));
		assertEquals("42,20,7,-1", resolve(resolver, "highway", "residential", "oneway", "-1", "maxspeed", "20"));
		// Tag order does not matter, since highway comes last; 30 mph gives 48 km/h, and
		// reversible gives type -2.
		assertEquals("42,48,7,-2", resolve(resolver, "oneway", "reversible", "maxspeed", "30 mph", "highway", "residential"));
		// maxspeed none yields 30 here, not a number read from the tag.
		assertEquals("42,30,7,0", resolve(resolver, "highway", "residential", "oneway", "no", "maxspeed", "none"));
		// a roundabout is a one-way along its nodes unless its oneway tag says otherwise
		assertEquals("31,50,7,1", resolve(resolver, "junction", "roundabout", "highway", "tertiary"));
		assertTrue(resolver.isRoundabout());
		assertEquals("31,50,7,0", resolve(resolver, "junction", "roundabout", "highway", "tertiary", "oneway", "no"));
		// Without a highway or junction tag the way is invalid, whatever its oneway says.
		assertEquals("invalid", resolve(resolver, "building", "yes", "oneway", "yes"));
		config.close();
	}
}
