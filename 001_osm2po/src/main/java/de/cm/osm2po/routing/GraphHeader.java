package de.cm.osm2po.routing;

import java.io.File;

/**
 * The header of a graph file, read without loading the graph, e.g. to see which extensions the
 * file already holds.
 */
public class GraphHeader {

	public GraphHeader(File graphFile) {
		throw new UnsupportedOperationException("[G]");
	}

	/**
	 * @param id the extension's id
	 * @param clazz the extension's clazz
	 * @return true if the graph file holds an extension with this id and clazz
	 */
	public boolean isExtensionExist(byte id, byte clazz) {
		throw new UnsupportedOperationException("[G]");
	}

}
