package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;

import java.io.File;
import java.util.Arrays;

/**
 * An index of objects by their position: built from pushed objects with a temporary file in a work
 * directory and written to a stream, then read back by position from a {@link RandomAccess}.
 * <p>
 * Layout: the number of objects (int), one offset per object (long, counted from the first
 * object), then the objects as their {@link Var} writes them. The objects must be Vars.
 *
 * @param <T> the type of the indexed objects
 */
public class IndexRaw<T> {

	private Log log;
	private File tmpFile;
	private OutStream tmpOut;
	/**
	 * Offsets within the temporary file, that is, from the first object.
	 */
	private long[] offsets;
	private int size;

	private RandomAccess ra;
	private long raStart;

	public IndexRaw() {
	}

	public void create(File workDir, Log log) {
		this.log = log;
		this.tmpFile = Utils.createTmpFile(workDir);
		this.tmpOut = new OutStreamDisk(tmpFile);
		this.offsets = new long[1024];
		this.size = 0;
	}

	/**
	 * @return the position of the object in the index
	 */
	public int push(T obj) {
		if (offsets.length == size) {
			offsets = Arrays.copyOf(offsets, size * 2);
		}
		// Taken before writing, so it is where this object's bytes begin.
		offsets[size] = tmpOut.getWriteIndex();
		((Var<?>) obj).writeToStream(tmpOut);
		return size++;
	}

	public int getIndexSize() {
		return size;
	}

	/**
	 * Writes the index to the stream and deletes the temporary file.
	 */
	public void build(OutStream outStream) {
		// build needs create first and runs once: it closes the temporary stream, deletes the file
		// and drops the offsets.
		tmpOut.close();
		outStream.writeInt(size);
		for (int i = 0; i < size; i++) {
			outStream.writeLong(offsets[i]);
		}
		InStream in = new InStreamDisk(tmpFile);
		byte[] buf = new byte[64 * 1024];
		long nTotal = 0;
		for (int n = in.readBytes(buf); n > 0; n = in.readBytes(buf)) {
			for (int i = 0; i < n; i++) {
				outStream.writeByte(buf[i]);
			}
			nTotal += n;
		}
		in.close();
		tmpFile.delete();
		offsets = null;
		if (log != null) {
			log.debug(Utils.DF(size) + " objects indexed [" + Utils.DF(nTotal) + " bytes]");
		}
	}

	/**
	 * Attaches to an index built before, starting at the read index of the RandomAccess.
	 */
	public void connect(RandomAccess ra) {
		this.ra = ra;
		this.raStart = ra.getReadIndex();
		// Reads the count, so the RandomAccess must stand at the start of the index.
		this.size = ra.readInt();
	}

	/**
	 * Reads the object at the position into obj.
	 * @return obj, or null if there is no object at this position
	 */
	public T fetch(int index, T obj) {
		if (index < 0 || index >= size) {
			return null;
		}
		// Seek and read must not interleave with another fetch on the same RandomAccess.
		synchronized (ra) {
			// A 4-byte count, then 8 bytes per offset: position 3 is read at raStart + 28.
			ra.setReadIndex(raStart + 4 + 8L * index);
			long offset = ra.readLong();
			// Objects start after the 4 + 8 * size header; with size 10 they start at raStart +
			// 84.
			ra.setReadIndex(raStart + 4 + 8L * size + offset);
			((Var<?>) obj).readFromStream(ra);
		}
		return obj;
	}
}
