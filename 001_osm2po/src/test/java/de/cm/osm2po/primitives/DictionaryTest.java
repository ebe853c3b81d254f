/*
 * Writes a VarString index and dictionary through the extension builders' steps and reads them
 * back by position. build pushes six names, one repeated, into both structures behind a five-byte
 * header and returns where each starts. check connects both at those positions and looks entries
 * up by index, by exact key and by a prefix walk. The first test runs check on the file and again
 * on an in-memory copy. The second test feeds a VarMergeSorter with many repeated keys and
 * requires every item back in key order, with its work directory empty after clear.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.logging.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictionaryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * berlin appears twice, at pushes 0 and 4, so one dictionary key must map to two indexes.
	 */
	private static final String[] NAMES = { "berlin", "bern", "köln", "bonn", "berlin", "aachen" };

	/**
	 * Writes an index and a dictionary behind a 5 byte header, as the extension builders do, and
	 * returns their positions.
	 */
	private long[] build(File file, File workDir) {
		IndexRaw<VarString> index = new IndexRaw<VarString>();
		index.create(workDir, Log.empty());
		Dictionary<VarString> dic = new Dictionary<VarString>();
		dic.create(workDir, Log.empty());
		for (String name : NAMES) {
			// push returns the position in push order, 0 to 5, and the dictionary files that
			// position under the same name.
			int idx = index.push(new VarString(name));
			dic.add(idx, new VarString(name));
		}
		assertEquals(NAMES.length, index.getIndexSize());
		OutStream os = new OutStreamDisk(file);
		// Five header bytes put the index at a nonzero offset, so the readers must honour the
		// given positions.
		for (int i = 0; i < 5; i++) {
			os.writeByte((byte) i);
		}
		long indexPos = os.getWriteIndex();
		index.build(os);
		long dicPos = os.getWriteIndex();
		dic.build(os);
		os.close();
		return new long[] { indexPos, dicPos };
	}

	private static void check(RandomAccess ra, long indexPos, long dicPos) {
		ra.setReadIndex(indexPos);
		IndexRaw<VarString> index = new IndexRaw<VarString>();
		index.connect(ra);
		ra.setReadIndex(dicPos);
		Dictionary<VarString> dic = new Dictionary<VarString>();
		dic.connect(ra);

		assertEquals("köln", index.fetch(2, new VarString()).toString());
		assertEquals("aachen", index.fetch(5, new VarString()).toString());
		// 6 is one past the last push and -1 lies before the first, so both fetches give null.
		assertNull(index.fetch(6, new VarString()));
		assertNull(index.fetch(-1, new VarString()));

		assertArrayEquals(new int[] { 0, 4 }, dic.get(new VarString("berlin")));
		assertArrayEquals(new int[] { 2 }, dic.get(new VarString("köln")));
		assertNull(dic.get(new VarString("ber")));
		assertNull(dic.get(new VarString("zürich")));

		// names sort: aachen, berlin, bern, bonn, köln; a prefix walk as the extensions do it
		VarString prefix = new VarString("ber");
		VarString found = new VarString();
		// find returns the sorted position of the first key not below the text: aachen sits at 0,
		// so "ber" gives 1, the slot of berlin.
		int idx = dic.find(prefix);
		assertEquals(1, idx);
		List<String> hits = new ArrayList<String>();
		// The walk stops at the first key without the prefix, here bonn, or past the end when
		// fetch returns null.
		for (VarKeyVal<VarString, VarIntArray> kv; null != (kv = dic.fetch(idx++, found))
				&& found.startsWith(prefix);) {
			hits.add(kv.getKey() + "=" + kv.getVal().getInts().length);
		}
		assertEquals("[berlin=2, bern=1]", hits.toString());
		// zürich sorts after köln, so find returns 5, the key count, and fetch at 5 is null.
		assertEquals(5, dic.find(new VarString("zürich")));
		assertNull(dic.fetch(5, found));
	}

	@Test
	public void indexAndDictionaryFindWhatWasPutInOnDiskAndInMemory() throws Exception {
		File file = tmp.newFile();
		long[] pos = build(file, tmp.newFolder());

		check(new RandomAccessDisk(file, true), pos[0], pos[1]);

		// memory mode: the bytes from the index on are copied, positions rebased to 0
		InStream is = new InStreamDisk(file);
		// Skipping to the index start and copying from there makes the index begin at 0 in memory.
		is.skip(pos[0]);
		RandomAccess ram = new RandomAccessMemory();
		byte[] buf = new byte[7];
		// A 7-byte buffer forces many partial reads; only the n bytes read are written, and the
		// loop ends when n is not positive.
		for (int n = is.readBytes(buf); n > 0; n = is.readBytes(buf)) {
			ram.writeBytes(buf, n);
		}
		is.close();
		// The dictionary position moves by the same amount: pos[1] - pos[0].
		check(ram, 0, pos[1] - pos[0]);
	}

	@Test
	public void mergeSorterReturnsAllItemsSortedWhenSpilling() throws Exception {
		File workDir = tmp.newFolder();
		VarMergeSorter<VarKeyVal<VarString, VarInt>> sorter = new VarMergeSorter<>(3, workDir);
		Random rnd = new Random(7);
		List<String> expected = new ArrayList<String>();
		// the shared immutable empty name, as SdGraphBuilder adds it for edge 0: never read into
		sorter.add(new VarKeyVal<>(VarString.EMPTY, new VarInt(-1)));
		expected.add(":-1");
		// The seeded generator draws from 500 names for 2000 items, so many keys repeat.
		for (int i = 0; i < 2000; i++) {
			String s = "n" + rnd.nextInt(500);
			expected.add(s + ":" + i);
			sorter.add(new VarKeyVal<>(new VarString(s), new VarInt(i)));
		}
		List<String> actual = new ArrayList<String>();
		for (VarKeyVal<VarString, VarInt> kv : sorter) {
			actual.add(kv.getKey() + ":" + kv.getVal().getInt());
		}
		// keys come sorted; items with equal keys in any order
		for (int i = 1; i < actual.size(); i++) {
			assertTrue(actual.get(i - 1).split(":")[0].compareTo(actual.get(i).split(":")[0]) <= 0);
		}
		// Sorting both lists compares them as multisets, since items with equal keys may come in
		// any order.
		Collections.sort(expected);
		Collections.sort(actual);
		assertEquals(expected, actual);

		sorter.clear();
		// After clear the work directory holds no files.
		assertEquals(0, workDir.list().length);
	}
}
