/*
 * Tests the sorted bags and other Var types. zoneBag adds int pairs out of order, with key 5 three
 * times, and sorts them; assertZoneBag checks lookup of the first value, lookup of all values,
 * absent keys and the key and value arrays. idBag maps 2000 shuffled long ids to values beyond the
 * int range, and assertIdBag finds each one. The third test writes both bags and eight more Var
 * instances, each after its type id, reads them back through VarTypeDesk and runs the same checks
 * on the copies.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IntIntBagTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Keys are added unsorted, and sort orders by key and then by value, as getAll(5) giving -1,
	 * 20, 30 shows.
	 */
	private static IntIntBag zoneBag() {
		IntIntBag bag = new IntIntBag();
		bag.add(5, 30);
		bag.add(-3, 10);
		bag.add(5, -1);
		bag.add(Integer.MAX_VALUE, 1);
		bag.add(5, 20);
		bag.sort();
		return bag;
	}

	private static void assertZoneBag(IntIntBag bag) {
		assertEquals(5, bag.getSize());
		assertArrayEquals(new int[] { -1, 20, 30 }, bag.getAll(5));
		assertArrayEquals(new int[] { 1 }, bag.getAll(Integer.MAX_VALUE));
		assertEquals(10, bag.get(-3));
		// get returns the smallest value of a key, here -1; an absent key gives Integer.MIN_VALUE,
		// and getAll gives null.
		assertEquals(-1, bag.get(5));
		assertEquals(Integer.MIN_VALUE, bag.get(4));
		assertNull(bag.getAll(4));
		assertNull(bag.getAll(Integer.MIN_VALUE));
		// Keys keep their duplicates, one entry per added pair.
		assertArrayEquals(new int[] { -3, 5, 5, 5, Integer.MAX_VALUE }, bag.getKeys().toPrimitive());
		IntArray values = bag.getValues();
		assertArrayEquals(new int[] { 10, -1, 20, 30, 1 }, values.toPrimitive());
		assertEquals(20, values.get(2));
	}

	@Test
	public void intIntBagFindsAllValuesOfAKeyAfterSort() {
		assertZoneBag(zoneBag());
	}

	/** Old to new ids as OsmIdsRewriter maps them, added out of order. */
	private static LongLongBag idBag() {
		List<Long> ids = new ArrayList<>();
		for (long id = -500; id < 1500; id++) {
			// Multiples of 7919 from -500 to 1499 cover negative and positive ids, and the seeded
			// shuffle fixes the insertion order.
			ids.add(id * 7919);
		}
		Collections.shuffle(ids, new java.util.Random(1));
		LongLongBag bag = new LongLongBag();
		for (long id : ids) {
			// Adding 10^12 pushes every value beyond the int range, so the long values must
			// survive intact.
			bag.add(id, id / 7919 + 1_000_000_000_000L);
		}
		bag.sort();
		return bag;
	}

	private static void assertIdBag(LongLongBag bag) {
		for (long id = -500; id < 1500; id++) {
			assertEquals(id + 1_000_000_000_000L, bag.get(id * 7919));
		}
		// 1 is not a multiple of 7919, so it is absent and answers Long.MIN_VALUE.
		assertEquals(Long.MIN_VALUE, bag.get(1));
		assertEquals(Long.MIN_VALUE, bag.get(Long.MAX_VALUE));
	}

	@Test
	public void longLongBagFindsEveryKeyAfterSort() {
		assertIdBag(idBag());
	}

	@Test
	public void varsReadBackWhatTheyWroteThroughDisk() {
		IntSet set = new IntSet(2);
		for (int i = -50; i < 50; i++) {
			set.add(i * 1000);
		}
		BooleanArray bits = new BooleanArray(70);
		bits.set(0, true);
		bits.set(69, true);

		Var<?>[] vars = { zoneBag(), idBag(), set, bits, new IntLongBag(), new LongIntBag(),
				new IntIntHashMap(), new IntFloatHashMap(), new BooleanArray2D(),
				new DoubleBooleanArray2D() };
		File file = new File(tmp.getRoot(), "vars.bin");
		OutStream out = new OutStreamDisk(file);
		for (Var<?> var : vars) {
			// The type id before each var lets the reader create the right class without knowing
			// the order.
			out.writeByte(VarTypeDesk.typeIdOf(var));
			var.writeToStream(out);
		}
		// A marker after the last var: reading it back proves each var consumed exactly its own
		// bytes.
		out.writeInt(0x12345678);
		out.close();

		InStream in = new InStreamDisk(file);
		Var<?>[] read = new Var<?>[vars.length];
		for (int i = 0; i < vars.length; i++) {
			read[i] = (Var<?>) VarTypeDesk.newInstanceOf(in.readByte()).readFromStream(in);
			assertEquals(vars[i].getClass(), read[i].getClass());
		}
		assertEquals(0x12345678, in.readInt());
		assertTrue(in.isEof());
		in.close();

		assertZoneBag((IntIntBag) read[0]);
		assertIdBag((LongLongBag) read[1]);
		IntSet setRead = (IntSet) read[2];
		for (int i = -50; i < 50; i++) {
			assertTrue(setRead.contains(i * 1000));
			assertFalse(setRead.contains(i * 1000 + 1));
		}
		BooleanArray bitsRead = (BooleanArray) read[3];
		for (int i = 0; i < 70; i++) {
			assertEquals(i == 0 || i == 69, bitsRead.get(i));
		}
	}
}
