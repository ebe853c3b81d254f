package de.cm.osm2po.routing;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The header of a graph file, read without loading the graph, e.g. to see which extensions the
 * file already holds.
 */
public class GraphHeader {

	/** position of the pointer to the first extension, see GraphBuilder */
	private static final int PTR_EXTENSIONS_POS = 68;

	private Set<Integer> extensionKeys = new HashSet<Integer>();

	public GraphHeader(File graphFile) {
		InStream in = new InStreamDisk(graphFile);
		try {
			in.skip(PTR_EXTENSIONS_POS);
			long ptrExtensions = in.readLong();
			// The skip is relative, so the pointer minus the 76 bytes already read.
			in.skip(ptrExtensions - in.getReadIndex());
			while (!in.isEof()) {
				in.readByte(); // var type
				extensionKeys.add(key(in.readByte(), in.readByte()));
				in.skip(in.readLong());
			}
		} finally {
			in.close();
		}
	}

	/**
	 * @param id the extension's id
	 * @param clazz the extension's clazz
	 * @return true if the graph file holds an extension with this id and clazz
	 */
	public boolean isExtensionExist(byte id, byte clazz) {
		return extensionKeys.contains(key(id, clazz));
	}

	/**
	 * Must match Graph's extension key, or isExtensionExist and getExtension disagree.
	 */
	private static int key(byte id, byte clazz) {
		return (id & 0xff) << 8 | (clazz & 0xff);
	}

}
