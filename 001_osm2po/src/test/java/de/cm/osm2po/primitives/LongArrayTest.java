/*
 * Tests three primitive containers. A LongArray is reduced to a set twice with sizes checked, and
 * membership is tested at both edges of the range. A zero-capacity BooleanArray is streamed and
 * its file length checked. A LongLongHashMap numbers 5000 keys by insertion order, answers
 * Long.MIN_VALUE for absent keys, overwrites in place and empties on clear.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class LongArrayTest {

	/** Tiler's pre-filter: refs pushed with repeats, reduced to a set, pushed again, then looked up. */
	@Test
	public void shrinkToSetKeepsEachRefOnceAndFindsIt() {
		LongArray refs = new LongArray();
		for (int i = 0; i < 3000; i++) {
			// 37 and 1000 share no factor, so i * 37 % 1000 hits every residue 0 to 999 exactly
			// three times; minus 500 shifts them to -500 to 499.
			refs.push((i * 37L) % 1000 - 500);
		}
		assertEquals(3000, refs.getSize());
		refs.shrinkToSet();
		assertEquals(1000, refs.getSize());
		// One new value and one repeat, so the second reduction gives 1001.
		refs.push(1L << 40);
		refs.push(-500);
		refs.shrinkToSet();
		assertEquals(1001, refs.getSize());
		for (long ref = -500; ref < 500; ref++) {
			assertTrue(refs.contains(ref));
		}
		assertTrue(refs.contains(1L << 40));
		assertFalse(refs.contains(500));
		assertFalse(refs.contains(-501));
		refs.clear();
		assertEquals(0, refs.getSize());
		assertFalse(refs.contains(0));
	}

	/** An empty data set streams as zero words. */
	@Test
	public void booleanArrayOfCapacityZeroStreamsNoWords() throws Exception {
		File file = File.createTempFile("bits", null);
		file.deleteOnExit();
		OutStreamDisk out = new OutStreamDisk(file);
		new BooleanArray(0).writeToStream(out);
		out.close();
		// The stream holds just 4 bytes and no word data.
		assertEquals(4, file.length());
	}

	/** QuadTilesOsmWriter numbers corner nodes by size while absent keys answer Long.MIN_VALUE. */
	@Test
	public void longLongHashMapAnswersMinValueForAbsentKeysAndOverwrites() {
		LongLongHashMap map = new LongLongHashMap(4);
		assertEquals(Long.MIN_VALUE, map.get(0));
		for (long i = 0; i < 5000; i++) {
			// The keys differ in both halves: i in the high 32 bits, i * 31 in the low ones.
			long coord = (i << 32) | (i * 31);
			if (Long.MIN_VALUE == map.get(coord)) {
				// A first-seen key gets the next number, size + 1, so the keys end up numbered 1
				// to 5000 in order.
				map.put(coord, map.getSize() + 1);
			}
		}
		assertEquals(5000, map.getSize());
		for (long i = 0; i < 5000; i++) {
			assertEquals(i + 1, map.get((i << 32) | (i * 31)));
		}
		assertEquals(Long.MIN_VALUE, map.get(1L << 32));
		// Putting an existing key overwrites its value and leaves the size unchanged.
		map.put(0, -7);
		assertEquals(-7, map.get(0));
		assertEquals(5000, map.getSize());
		map.clear();
		assertEquals(0, map.getSize());
		assertEquals(Long.MIN_VALUE, map.get(0));
	}
}
