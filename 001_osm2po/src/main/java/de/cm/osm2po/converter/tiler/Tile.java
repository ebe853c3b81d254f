package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;

/**
 * One tile of the area the tiler cuts the OSM data into, kept by the {@link TileManager}: its id,
 * its own area in degrees and the number of nodes in its node file. The node file
 * ({@link #getNodesFile(File)}) starts with the type id of {@link OsmNode}, followed by the node records
 * in input order: the nodes of its area and those within the tile buffer around it.
 * <p>
 * Record: id (int), minLat, minLon, maxLat, maxLon (long bits of each double), number of nodes
 * (VarNum).
 */
public class Tile implements Var<Tile> {

	private int id;
	private double minLat;
	private double minLon;
	private double maxLat;
	private double maxLon;
	/**
	 * Counted by writeNode. Once the tile is read back, this comes from the record.
	 */
	private long nNodes;

	private OutStream nodeOutStream;

	public Tile() {
	}

	/**
	 * Only the TileManager creates tiles with an area. The public constructor serves
	 * readFromStream.
	 */
	Tile(int id, double minLat, double minLon, double maxLat, double maxLon) {
		this.id = id;
		this.minLat = minLat;
		this.minLon = minLon;
		this.maxLat = maxLat;
		this.maxLon = maxLon;
	}

	public int getId() {
		return id;
	}

	/**
	 * Nodes in the node file, those of the buffer included.
	 */
	public long getNumberOfNodes() {
		return nNodes;
	}

	/**
	 * The node file of this tile in the work directory: "tn_&lt;id&gt;.2po".
	 */
	public File getNodesFile(File workDir) {
		return new File(workDir, "tn_" + id + ".2po");
	}

	/**
	 * The file is opened on the first node, so a tile that never gets a node has no file. The type
	 * id is written once, ahead of all records.
	 */
	void writeNode(OsmNode node, File workDir) {
		if (null == nodeOutStream) {
			nodeOutStream = new OutStreamDisk(getNodesFile(workDir));
			nodeOutStream.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
		}
		node.writeToStream(nodeOutStream);
		nNodes++;
	}

	/**
	 * Must run before the file is read or deleted.
	 */
	void closeNodeFile() {
		if (null != nodeOutStream) {
			nodeOutStream.close();
			nodeOutStream = null;
		}
	}

	@Override
	public String toString() {
		return "Tile " + id + " [" + minLat + "," + minLon + " " + maxLat + "," + maxLon + "] " + nNodes + " nodes";
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(id);
		// Long bits keep the doubles exact through the round trip.
		outStream.writeLong(Double.doubleToLongBits(minLat));
		outStream.writeLong(Double.doubleToLongBits(minLon));
		outStream.writeLong(Double.doubleToLongBits(maxLat));
		outStream.writeLong(Double.doubleToLongBits(maxLon));
		VarNum.writeUnsigned(nNodes, outStream);
	}

	@Override
	public Tile readFromStream(InStream inStream) {
		// Reads the fields in the order writeToStream writes them.
		id = inStream.readInt();
		minLat = Double.longBitsToDouble(inStream.readLong());
		minLon = Double.longBitsToDouble(inStream.readLong());
		maxLat = Double.longBitsToDouble(inStream.readLong());
		maxLon = Double.longBitsToDouble(inStream.readLong());
		nNodes = VarNum.readUnsigned(inStream);
		return this;
	}
}
