/*
 * Checks the disk streams and the variable-length types against exact bytes. The first test pins
 * the big-endian layout of plain numbers and the read index and eof flag. The second encodes
 * boundary longs as unsigned varints and checks byte positions and total length, then reads every
 * pattern back through the signed VarNum and writes it again to get identical bytes. The third
 * writes a mix of Var types, then 100000 ints past one buffer, and reads all back in order.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InStreamDiskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Values at each varint size boundary: one byte up to 127, two from 128, and the int and long
	 * extremes.
	 */
	private static final long[] EDGES = { 0, 1, 127, 128, 300, Integer.MAX_VALUE, Integer.MIN_VALUE,
			Long.MAX_VALUE, -1, Long.MIN_VALUE };

	@Test
	public void numbersAreWrittenHighByteFirstAndReadBack() throws Exception {
		File file = tmp.newFile();
		OutStream os = new OutStreamDisk(file);
		os.writeInt(0x01020304);
		os.writeLong(-2L);
		os.writeByte((byte) -7);
		// 4 + 8 + 1 bytes written, so the write index is 13.
		assertEquals(13, os.getWriteIndex());
		os.close();

		byte[] bytes = Files.readAllBytes(file.toPath());
		// High byte first: -2L is seven 0xFF bytes, then 0xFE.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, -1, -1, -1, -1, -1, -1, -1, -2, -7 }, bytes);

		InStream is = new InStreamDisk(file);
		assertEquals(0x01020304, is.readInt());
		assertEquals(-2L, is.readLong());
		// One byte remains, so eof is still false.
		assertFalse(is.isEof());
		assertEquals(-7, is.readByte());
		assertEquals(13, is.getReadIndex());
		assertTrue(is.isEof());
		is.close();
	}

	@Test
	public void varNumCarriesEveryLongIncludingNegatives() throws Exception {
		File file = tmp.newFile();
		OutStream os = new OutStreamDisk(file);
		for (long v : EDGES) {
			VarNum.writeUnsigned(v, os);
		}
		os.close();
		// 7 bits per byte, low group first: 300 is 0xAC 0x02; a negative long takes 10 bytes
		byte[] bytes = Files.readAllBytes(file.toPath());
		// 0, 1 and 127 take one byte each and 128 takes two, so 300 starts at byte 5.
		assertEquals((byte) 0xAC, bytes[5]);
		assertEquals(2, bytes[6]);
		// Integer.MAX_VALUE needs 31 bits, or 5 groups of 7, and Long.MAX_VALUE needs 63 bits, or
		// 9; the three negative values fill all 64 bits and take 10.
		assertEquals(1 + 1 + 1 + 2 + 2 + 5 + 10 + 9 + 10 + 10, bytes.length);

		InStream is = new InStreamDisk(file);
		for (long v : EDGES) {
			assertEquals(v, VarNum.readUnsigned(is));
		}
		is.close();

		// signed (zig-zag): each unsigned pattern is one signed value, so reading all edge patterns
		// and writing them again gives the same bytes
		File out = tmp.newFile();
		is = new InStreamDisk(file);
		os = new OutStreamDisk(out);
		VarNum num = new VarNum();
		// Each readFromStream consumes one whole varint, so the loop ends exactly at eof.
		while (!is.isEof()) {
			num.readFromStream(is).writeToStream(os);
		}
		is.close();
		os.close();
		assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void varsWrittenToDiskReadBackEqual() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 50; i++) {
			sb.append("Straße ").append(i);
		}
		// Several hundred characters with a non-ASCII letter in every repeat.
		VarString longName = new VarString(sb.toString());

		File file = tmp.newFile();
		OutStream os = new OutStreamDisk(file);
		longName.writeToStream(os);
		// The shared EMPTY string must read back as empty.
		VarString.EMPTY.writeToStream(os);
		new VarKeyVal<VarString, VarInt>(new VarString("Köln"), new VarInt(-42)).writeToStream(os);
		new VarBean(new VarString("bean")).writeToStream(os);
		// A bean with nothing set reads back with null content.
		new VarBean().writeToStream(os);
		for (int i = 0; i < 100_000; i++) { // beyond one buffer
			new VarInt(i * 7 - 3).writeToStream(os);
		}
		os.close();

		InStream is = new InStreamDisk(file);
		assertEquals(longName, new VarString().readFromStream(is));
		assertTrue(new VarString().readFromStream(is).isEmpty());
		VarKeyVal<VarString, VarInt> kv = new VarKeyVal<VarString, VarInt>(new VarString(), new VarInt())
				.readFromStream(is);
		assertEquals("Köln", kv.getKey().toString());
		assertEquals(-42, kv.getVal().getInt());
		assertEquals(new VarString("bean"), new VarBean().readFromStream(is).get());
		assertNull(new VarBean().readFromStream(is).get());
		for (int i = 0; i < 100_000; i++) {
			// Each VarInt is read back with plain readInt, so the test expects it stored as four
			// plain bytes.
			assertEquals(i * 7 - 3, is.readInt());
		}
		assertTrue(is.isEof());
		is.close();
	}
}
