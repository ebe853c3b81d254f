/*
 * Holds a string as its UTF-8 bytes and offers comparison, splitting, concatenation and escaping
 * directly on those bytes. Instances can be frozen with makeImmutable, after which concat,
 * setBytes, readFromStream and readZeroDelimeted throw IllegalAccessError and getUTF8Bytes hands
 * out copies. Two wire formats are supported: a VarNum length prefix followed by the bytes, and
 * the bytes followed by a terminating zero.
 */
package de.cm.osm2po.primitives;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A compact object-representation of a UTF-8 String.
 * Use concat() to manipulate encapsulated bytes.
 */
public class VarString implements Var<VarString>, Proto<VarString>, Comparable<VarString> {

	private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

	// Shared read buffer, only used inside the synchronized readZeroDelimeted()
	private static byte[] buffer = new byte[1024];

	private byte[] bytes;
	
	private boolean immutable;
	
	/**
	 * Both constants are frozen so shared callers cannot alter them; NULL holds the text "null"
	 * and is what the escaping helpers emit for absent input.
	 */
	public static final VarString EMPTY = new VarString().makeImmutable();
	public static final VarString NULL = new VarString("null").makeImmutable();

	public VarString() {
		this.bytes = new byte[0];
	}
	
	/**
	 * The copy owns its own byte array and is mutable even when this instance is not, since the
	 * immutable flag is not carried over.
	 */
	@Override
	public VarString copy() {
		VarString copy = new VarString();
		copy.bytes = Arrays.copyOf(bytes, bytes.length);
		return copy;
	}

	@Override
	public VarString clear() {
		this.bytes = new byte[0];
		return this;
	}

	public VarString(final String s) {
		if (null == s) {
			this.bytes = new byte[0];
		}
		else {
			this.bytes = s.getBytes(CHARSET_UTF8);
		}
	}

	public int length() {
		return this.bytes.length;
	}

	public boolean isEmpty() {
		return this.bytes.length == 0;
	}

	/**
	 * Mutable instances expose their internal array, so writes through it change this string.
	 */
	public byte[] getUTF8Bytes() {
		if (this.immutable && null != this.bytes) {
			return Arrays.copyOf(bytes, bytes.length);
		}
		return bytes;
	}

	public VarString makeImmutable() {
		this.immutable = true;
		return this;
	}
	
	private static void checkImmutable(VarString vs) {
		if (null == vs) {
			return;
		}
		if (vs.immutable) {
			throw new IllegalAccessError("Manipulation of immutable VarStrings not allowed");
		}
	}
	
	public VarString concat(VarString that) {
		checkImmutable(this);
		if (that != null) {
			final int thisLen = this.bytes.length;
			final int thatLen = that.bytes.length;
			this.bytes = Arrays.copyOf(this.bytes, thisLen + thatLen);
			System.arraycopy(that.bytes, 0, this.bytes, thisLen, thatLen);
		}
		return this;
	}

	/**
	 * Cuts at every byte equal to the divider and keeps empty parts: "a,,b" gives "a", "", "b";
	 * "a," gives "a", ""; an empty string gives one empty part. The result array starts at 16
	 * slots, doubles when full, and is trimmed to nParts at the end.
	 */
	public VarString[] split(char divider) {
		int length = (null == bytes) ? 0 : bytes.length;
		VarString[] vsArr = new VarString[16];
		int x1 = 0;
		int nParts = 0;
		for (int x2 = 0; x2 <= length; x2++) {
			if (length == x2 || bytes[x2] == divider) {
				int nBytes = x2 - x1;
				byte[] bytes = new byte[nBytes];
				System.arraycopy(this.bytes, x1, bytes, 0, nBytes);
				if (vsArr.length == nParts) {
					vsArr = Arrays.copyOf(vsArr, nParts * 2);
				}
				vsArr[nParts++] = new VarString().setBytes(bytes);
				x1 = x2 + 1;
			}
		}
		return Arrays.copyOf(vsArr, nParts);
	}

	public VarString setBytes(byte[] bytes) {
		checkImmutable(this);
		if (null == bytes) {
			this.bytes = new byte[0];
		}
		else {
			this.bytes = bytes;
		}
		return this;
	}

	public VarString toLowerCase() {
		return new VarString(this.toString().toLowerCase());
	}
	

	public static byte[] toUTF8QuotedSqlBytes(VarString vs, boolean nullIfEmpty) {
		if (null == vs || null == vs.bytes || (nullIfEmpty && 0 == vs.bytes.length)) {
			return Arrays.copyOf(NULL.bytes, NULL.bytes.length);
		}
		// Sized for the worst case, where every byte is escaped, plus two quotes, then trimmed;
		// for it's the output is 'it''s', and a backslash is doubled.
		byte[] qBytes = new byte[vs.bytes.length * 2 + 2];
		int n = 0;
		qBytes[n++] = '\''; // Start Quote
		for (int i = 0; i < vs.bytes.length; i++) {
			byte b = vs.bytes[i];
			if ('\\' == b) {
				qBytes[n++] = '\\'; // Escape backslash
			}
			if ('\'' == b) {
				qBytes[n++] = '\''; // Escape quote
			}
			qBytes[n++] = vs.bytes[i]; // Actual char
		}
		qBytes[n++] = '\''; // End Quote
		return Arrays.copyOf(qBytes, n);
	}
	
	/**
	 * Only double quotes and backslashes get a backslash prefix; other bytes pass through
	 * unchanged. Null input, or empty input with nullIfEmpty, yields an unquoted null.
	 */
	public static byte[] toUTF8JsonBytes(VarString vs, boolean addQuotes, boolean nullIfEmpty) {
		int n = 0;
		if (null == vs || null == vs.bytes || (nullIfEmpty && 0 == vs.bytes.length)) {
			return Arrays.copyOf(NULL.bytes, NULL.bytes.length);
		}
		byte[] qBytes = new byte[vs.bytes.length * 2 + ((addQuotes) ? 2 : 0)];
		if (addQuotes) {
			qBytes[n++] = '\"'; // Start Quote
		}
		for (int i = 0; i < vs.bytes.length; i++) {
			byte b = vs.bytes[i];
			if ('\"' == b || '\\' == b) {
				qBytes[n++] = '\\'; // Escape backslash
			}
			qBytes[n++] = b; // Actual char
		}
		if (addQuotes) {
			qBytes[n++] = '\"'; // End Quote
		}
		return Arrays.copyOf(qBytes, n);
	}

	@Override
	public String toString() {
		if (null == bytes) {
			return "";
		}
		return new String(bytes, CHARSET_UTF8);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof VarString)) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		final VarString that = (VarString) obj;
		return Arrays.equals(this.bytes, that.bytes);
	}

	@Override
	public VarString readFromStream(final InStream inStream) {
		checkImmutable(this);
		// The length prefix is read as an unsigned VarNum and narrowed to int before allocating.
		final int len = (int) VarNum.readUnsigned(inStream);
		this.bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			this.bytes[i] = inStream.readByte();
		}
		return this;
	}

	@Override
	public void writeToStream(final OutStream outStream) {
		final int len = this.bytes.length;
		VarNum.writeUnsigned(len, outStream);
		for (int i = 0; i < len; i++) {
			outStream.writeByte(this.bytes[i]);
		}
	}

	/**
	 * Synchronized because all callers share the static buffer, which doubles whenever a value
	 * outgrows it and keeps its larger size afterwards; the terminating zero is consumed but not
	 * stored.
	 */
	public static synchronized void readZeroDelimeted(final VarString varString, final InStream inStream) {
		checkImmutable(varString);
		int n = 0;
		byte b = inStream.readByte();
		while (b != 0) {
			if (buffer.length == n) {
				buffer = Arrays.copyOf(buffer, buffer.length * 2);
			}
			buffer[n++] = b;
			b = inStream.readByte();
		}
		varString.bytes = Arrays.copyOf(buffer, n);
	}

	public static void writeZeroDelimeted(final VarString varString, final OutStream outStream) {
		// Write bytes
		for (int n = 0; n < varString.bytes.length; n++) {
			outStream.writeByte(varString.bytes[n]);
		}
		// Write terminating zero
		outStream.writeByte((byte) 0);
	}

	/**
	 * Compares bytes as signed Java bytes, so UTF-8 bytes of 0x80 and above order before ASCII;
	 * when one string is a prefix of the other, the shorter sorts first.
	 */
	@Override
	public int compareTo(VarString that) {
		int l1 = this.bytes.length;
		int l2 = that.bytes.length;
		int n = (l1 < l2) ? l1 : l2;
		for (int i = 0; i < n; i++) {
			if (this.bytes[i] < that.bytes[i]) {
				return -1;
			}
			if (this.bytes[i] > that.bytes[i]) {
				return 1;
			}
		}
		if (l1 == l2) {
			return 0;
		}
		return (l1 < l2) ? -1 : 1;
	}

	/**
	 * A null or empty prefix returns false rather than true.
	 */
	public boolean startsWith(VarString that) {
		if (null == that) {
			return false;
		}
		int thatLength = that.bytes.length;
		if (0 == thatLength) {
			return false;
		}
		if (this.bytes.length < thatLength) {
			return false;
		}
		for (int i = 0; i < thatLength; i++) {
			if (that.bytes[i] != this.bytes[i]) {
				return false;
			}
		}
		return true;
	}
}
