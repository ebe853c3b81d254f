package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;

/**
 * A node of a joined {@link Way}, with its resolved position; it can be written out again in the
 * plain {@link OsmNode} record form. Its own record is the same as the {@link OsmNode} record.
 */
public class Node extends OsmNode {

	public Node() {
	}

	/**
	 * Writes this node as an {@link OsmNode} record, so that the stream can be read back with
	 * {@link OsmNode#readFromStream}.
	 */
	public void writeToOsmNodeStream(OutStream outStream) {
		// Node adds no fields, so this writes exactly the OsmNode record.
		super.writeToStream(outStream);
	}

	@Override
	public Node readFromStream(InStream inStream) {
		// Returns this typed as Node; the record read is the OsmNode one.
		super.readFromStream(inStream);
		return this;
	}
}
