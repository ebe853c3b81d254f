package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

import java.io.File;
import java.util.Properties;

/**
 * An extension stored in a graph file and read from it as its Var type. It is connected to the
 * graph file before it is read, so that it may keep reading from the file instead of memory. The
 * stream it reads from is positioned at the extension's data and its read index is the position
 * in the graph file. Its bytes are written by its builder and copied into the graph file.
 * @param <T> the extension's own type
 */
public abstract class GraphExtension<T> implements Var<T> {

	/**
	 * @param file the graph file, may be null
	 * @param log the log, may be null
	 * @param props the properties, may be null
	 */
	public abstract void connect(File file, Log log, Properties props);

	/**
	 * Called when the graph is closed; the extension is not read again afterwards.
	 */
	public abstract void disconnect();

	/**
	 * Not supported: the extension's builder writes its bytes.
	 */
	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " is written by its builder");
	}

}
