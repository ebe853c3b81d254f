package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.Var;

import java.io.File;

/**
 * Builds the routable graph file {@code <workDir>/<prefix>_2po.gph} from the joined ways and
 * appends extensions (identified by an id and a clazz byte) to an existing graph file.
 */
public class GraphBuilder implements Processor {

	/**
	 * @param config the configuration naming the work directory and the prefix
	 * @return the graph file of this configuration, whether it exists or not
	 */
	public static File GRAPH_FILE(Config config) {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * Appends an extension object to the graph file.
	 * @param graphFile the graph file to extend
	 * @param id the extension's id
	 * @param clazz the extension's clazz
	 * @param extension the extension, written as its Var type
	 */
	public static void addExtension(File graphFile, byte id, byte clazz, Var<?> extension) {
		throw new UnsupportedOperationException("[D]");
	}

	/**
	 * Appends an extension that is already serialized to the graph file.
	 * @param graphFile the graph file to extend
	 * @param varType the registered Var type id of the extension class
	 * @param id the extension's id
	 * @param clazz the extension's clazz
	 * @param size the number of bytes to copy from the stream
	 * @param inStream the stream positioned at the extension's bytes
	 */
	public static void addExtension(File graphFile, byte varType, byte id, byte clazz, long size, InStream inStream) {
		throw new UnsupportedOperationException("[D]");
	}

	@Override
	public void init(Config config) {
		throw new UnsupportedOperationException("[D]");
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("[D]");
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException("[D]");
	}

}
