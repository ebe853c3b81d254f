package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

/**
 * A turn restriction, built from a relation of main clazz -128: the relation's id and clazz and
 * the ids of its from-way, via-node and to-way.
 */
public class Restriction implements Var<Restriction> {

	private long id;
	private byte clazz;
	private long fromWayId;
	private long viaNodeId;
	private long toWayId;

	public Restriction() {
	}

	public Restriction(long id, byte clazz, long fromWayId, long viaNodeId, long toWayId) {
		this.id = id;
		this.clazz = clazz;
		this.fromWayId = fromWayId;
		this.viaNodeId = viaNodeId;
		this.toWayId = toWayId;
	}

	/**
	 * The relation's clazz; its low four bits tell the kind of restriction.
	 */
	public byte getClazz() {
		return clazz;
	}

	public long getFromWayId() {
		return fromWayId;
	}

	public long getViaNodeId() {
		return viaNodeId;
	}

	public long getToWayId() {
		return toWayId;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		// No presence bits: all five fields are always written, in the order readFromStream reads
		// them.
		VarNum.writeUnsigned(id, outStream);
		// clazz goes as one raw byte and keeps its sign, e.g. -128.
		outStream.writeByte(clazz);
		VarNum.writeUnsigned(fromWayId, outStream);
		VarNum.writeUnsigned(viaNodeId, outStream);
		VarNum.writeUnsigned(toWayId, outStream);
	}

	@Override
	public Restriction readFromStream(InStream inStream) {
		// Every field is overwritten, so no clear is needed before reuse.
		this.id = VarNum.readUnsigned(inStream);
		this.clazz = inStream.readByte();
		this.fromWayId = VarNum.readUnsigned(inStream);
		this.viaNodeId = VarNum.readUnsigned(inStream);
		this.toWayId = VarNum.readUnsigned(inStream);
		return this;
	}
}
