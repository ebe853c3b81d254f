package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

/**
 * A joined way cut at its junctions into the segments that become edges of the graph. The cuts
 * are the ascending indices of the way's nodes where a segment ends and the next one starts, the
 * first and the last node included.
 * <p>
 * Record: the {@link Way} record, number of cuts (VarNum), the cuts (VarNum).
 */
public class SegmentedWay implements Var<SegmentedWay> {

	private Way way;
	/**
	 * Example: a way of 5 nodes with a junction at node 2 has cuts {0, 2, 4}, giving the segments
	 * 0-2 and 2-4.
	 */
	private int[] cuts;

	public SegmentedWay() {
	}

	@Override
	public void writeToStream(OutStream outStream) {
		way.writeToStream(outStream);
		// The count comes first, so reading can size the array before the cuts.
		VarNum.writeUnsigned(cuts.length, outStream);
		for (int cut : cuts) {
			VarNum.writeUnsigned(cut, outStream);
		}
	}

	@Override
	public SegmentedWay readFromStream(InStream inStream) {
		way = new Way().readFromStream(inStream);
		cuts = new int[(int) VarNum.readUnsigned(inStream)];
		for (int i = 0; i < cuts.length; i++) {
			cuts[i] = (int) VarNum.readUnsigned(inStream);
		}
		return this;
	}
}
