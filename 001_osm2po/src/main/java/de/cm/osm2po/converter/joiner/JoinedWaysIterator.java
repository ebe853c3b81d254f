package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;

import java.io.File;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * Reads back the joined-way files of the work directory, one {@link Way} after the other.
 * The files are read in ascending tile id, and every step gives a new Way.
 */
public class JoinedWaysIterator implements Iterable<Way> {

	private final File[] files;

	public JoinedWaysIterator(Config config) {
		// The TreeMap orders files by numeric id, so tj_10 follows tj_9.
		TreeMap<Integer, File> fileMap = new TreeMap<>();
		for (File file : config.getWorkDir().listFiles()) {
			int tileId = tileIdOf(file);
			if (tileId >= 0) {
				fileMap.put(tileId, file);
			}
		}
		files = fileMap.values().toArray(new File[fileMap.size()]);
	}

	/**
	 * The tile id of a joined-way file, or -1 if the file is none.
	 */
	static int tileIdOf(File file) {
		String name = file.getName();
		if (!name.startsWith(Joiner.JOINED_WAYS_PREFIX) || !name.endsWith(Joiner.JOINED_WAYS_SUFFIX)) {
			return -1;
		}
		String id = name.substring(Joiner.JOINED_WAYS_PREFIX.length(),
				name.length() - Joiner.JOINED_WAYS_SUFFIX.length());
		// Only digits count, so tj_restrictions.2po is not taken as a joined-way file.
		return id.matches("\\d+") ? Integer.parseInt(id) : -1;
	}

	@Override
	public Iterator<Way> iterator() {
		return new Iterator<Way>() {
			private int nextFile = 0;
			private InStream inStream = null;

			@Override
			public boolean hasNext() {
				// Skips files that hold only the type byte, closing each finished stream.
				while (null == inStream || inStream.isEof()) {
					if (null != inStream) {
						inStream.close();
						inStream = null;
					}
					if (nextFile == files.length) {
						return false;
					}
					inStream = new InStreamDisk(files[nextFile++]);
					inStream.readByte(); // TypeId skipped
				}
				return true;
			}

			@Override
			public Way next() {
				// Calling hasNext here lets next work without a preceding hasNext call.
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return new Way().readFromStream(inStream);
			}
		};
	}

}
