package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

/**
 * A vertex of the routable graph built from the joined ways: its id in the graph, the id of the
 * node it stands on and the node's position.
 * <p>
 * Record: id, node id (VarNum), position (long, packed as {@link LatLon#toCoord(double, double)}).
 */
public class Vertex implements Var<Vertex> {

	private int id;
	private long nodeId;
	private long coord;

	public Vertex() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
		VarNum.writeUnsigned(id, outStream);
		VarNum.writeUnsigned(nodeId, outStream);
		// The position goes as the full packed long, unlike the VarNum ids; decode it with
		// LatLon.latOf and lonOf.
		outStream.writeLong(coord);
	}

	@Override
	public Vertex readFromStream(InStream inStream) {
		// Written from an int, so the cast gives the same id back.
		id = (int) VarNum.readUnsigned(inStream);
		nodeId = VarNum.readUnsigned(inStream);
		coord = inStream.readLong();
		return this;
	}
}
