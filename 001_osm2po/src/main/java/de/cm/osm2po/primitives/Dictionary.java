package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;

import java.io.File;
import java.util.Arrays;

/**
 * A sorted dictionary of names, each holding the ids added under it: built with a temporary file in a
 * work directory and written to a stream, then searched by exact name or by position from a
 * {@link RandomAccess}.
 * <p>
 * It is written as an {@link IndexRaw} of its entries in ascending name order, each entry a
 * {@link VarKeyVal} of the name and a {@link VarIntArray} of its ids in ascending order.
 *
 * @param <T> the type of the names
 */
public class Dictionary<T extends Var<T> & Comparable<T>> {

	/**
	 * Chunk size handed to the VarMergeSorter together with the work directory.
	 */
	private static final int CHUNK_SIZE = 64 * 1024;

	private File workDir;
	private Log log;
	private VarMergeSorter<VarKeyVal<T, VarInt>> sorter;

	private IndexRaw<Var<?>> index;

	/**
	 * An entry while building: the written name and its ids, the ids as VarIntArray writes them.
	 */
	private static class Entry implements Var<Entry> {
		private final byte[] name;
		private final int[] ids;
		private final int nIds;

		/**
		 * Sorts in place in the array that build shares between names; the entry is pushed before
		 * build refills that array.
		 */
		private Entry(byte[] name, int[] ids, int nIds) {
			Arrays.sort(ids, 0, nIds);
			this.name = name;
			this.ids = ids;
			this.nIds = nIds;
		}

		@Override
		public void writeToStream(OutStream outStream) {
			for (byte b : name) {
				outStream.writeByte(b);
			}
			VarNum.writeUnsigned(nIds, outStream);
			for (int i = 0; i < nIds; i++) {
				outStream.writeInt(ids[i]);
			}
		}

		@Override
		public Entry readFromStream(InStream inStream) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Collects the bytes a name writes.
	 */
	private static class BytesOut implements OutStream {
		private byte[] bytes = new byte[256];
		private int n;

		@Override
		public void writeByte(byte b) {
			if (bytes.length == n) {
				// Doubles when full, e.g. 256 to 512 bytes; build keeps the one instance for every
				// name.
				bytes = Arrays.copyOf(bytes, n * 2);
			}
			bytes[n++] = b;
		}

		@Override
		public long getWriteIndex() {
			return n;
		}

		@Override
		public void close() {
		}
	}

	public Dictionary() {
	}

	public void create(File workDir, Log log) {
		this.workDir = workDir;
		this.log = log;
		this.sorter = new VarMergeSorter<VarKeyVal<T, VarInt>>(CHUNK_SIZE, workDir);
	}

	public void add(int id, T name) {
		sorter.add(new VarKeyVal<T, VarInt>(name, new VarInt(id)));
	}

	/**
	 * Sorts the names, joins the ids of equal names and writes the dictionary to the stream. The
	 * sorter refills its Vars while iterating, so each name is kept as the bytes it writes.
	 */
	public void build(OutStream outStream) {
		IndexRaw<Var<?>> entries = new IndexRaw<Var<?>>();
		entries.create(workDir, log);
		BytesOut out = new BytesOut();
		byte[] name = null;
		int[] ids = new int[16];
		int nIds = 0;
		for (VarKeyVal<T, VarInt> kv : sorter) {
			// Rewinds the shared buffer so each key's bytes are taken on their own.
			out.n = 0;
			kv.getKey().writeToStream(out);
			// A copy, because out.bytes is written over by the next key.
			byte[] kvName = Arrays.copyOf(out.bytes, out.n);
			// Names are compared by their written bytes; equal bytes make one entry whose ids are
			// joined.
			if (name != null && !Arrays.equals(name, kvName)) {
				// Pushing writes the entry to the temporary file at once, so ids can be refilled
				// for the next name right after.
				entries.push(new Entry(name, ids, nIds));
				nIds = 0;
			}
			name = kvName;
			if (ids.length == nIds) {
				ids = Arrays.copyOf(ids, nIds * 2);
			}
			ids[nIds++] = kv.getVal().getInt();
		}
		// Null only if nothing was added; then an empty index is written.
		if (name != null) {
			entries.push(new Entry(name, ids, nIds));
		}
		sorter.clear();
		if (log != null) {
			log.debug(Utils.DF(entries.getIndexSize()) + " names in dictionary");
		}
		entries.build(outStream);
	}

	/**
	 * Attaches to a dictionary built before, starting at the read index of the RandomAccess.
	 */
	public void connect(RandomAccess ra) {
		this.index = new IndexRaw<Var<?>>();
		this.index.connect(ra);
	}

	/**
	 * @return the position of the name, or where it would stand: the position of the first name
	 *         not less than it, e.g. the first of all names starting with it
	 */
	public int find(T name) {
		// A scratch instance for every probe, so the caller's name is never written over.
		T found = newName(name);
		int lo = 0;
		int hi = index.getIndexSize();
		while (lo < hi) {
			// The unsigned shift keeps the midpoint right even if lo + hi overflows int.
			int mid = (lo + hi) >>> 1;
			index.fetch(mid, found);
			if (found.compareTo(name) < 0) {
				lo = mid + 1;
			}
			else {
				hi = mid;
			}
		}
		// Equals getIndexSize() when every name is less than the given one; fetch then returns
		// null.
		return lo;
	}

	/**
	 * Reads the entry at the position, its name into the given name.
	 * @return the name and its ids, or null if there is no entry at this position
	 */
	public VarKeyVal<T, VarIntArray> fetch(int index, T name) {
		VarKeyVal<T, VarIntArray> kv = new VarKeyVal<T, VarIntArray>(name, new VarIntArray());
		return null == this.index.fetch(index, kv) ? null : kv;
	}

	/**
	 * @return the ids added under exactly this name, or null if the name is absent
	 */
	public int[] get(T name) {
		// The position found may hold a larger name or lie past the end, so the key is compared
		// again.
		VarKeyVal<T, VarIntArray> kv = fetch(find(name), newName(name));
		if (null == kv || kv.getKey().compareTo(name) != 0) {
			return null;
		}
		return kv.getVal().getInts();
	}

	@SuppressWarnings("unchecked")
	private T newName(T name) {
		try {
			// T needs an accessible no-argument constructor; otherwise this throws a
			// RuntimeException.
			return (T) name.getClass().getDeclaredConstructor().newInstance();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
