package de.cm.osm2po.routing;

import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * An edge of a routing result: either a real graph edge or a virtual part of one between overlay
 * nodes. It carries its own index, the graph edge it belongs to, its source and target vertex
 * ids and its costs in km and hours.
 */
public class OverlayEdge implements Var<OverlayEdge> {

	private int idx;
	int edgeIdx;
	int sourceId;
	int targetId;
	private float km;
	private float h;
	/** null for the whole graph edge */
	LatLons geometry;

	public OverlayEdge() {
	}

	/**
	 * @param edgeIdx index of the graph edge
	 * @param sourceId source vertex id
	 * @param targetId target vertex id
	 * @param km length in km
	 * @param h time in hours
	 * @param geometry the edge's own coordinates, null for the whole graph edge
	 */
	public OverlayEdge(int edgeIdx, int sourceId, int targetId, float km, float h, LatLons geometry) {
		// idx starts as the graph edge index until setIdx renumbers it.
		this.idx = edgeIdx;
		this.edgeIdx = edgeIdx;
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.km = km;
		this.h = h;
		this.geometry = geometry;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public int getEdgeIdx() {
		return edgeIdx;
	}

	public int getSourceId() {
		return sourceId;
	}

	public int getTargetId() {
		return targetId;
	}

	public float getKm() {
		return km;
	}

	public float getH() {
		return h;
	}

	/**
	 * @return the same part in the opposite direction, or null if the edge has no twin edge
	 */
	public OverlayEdge copyReversed(Graph graph) {
		// Without a graph edge there is no twin.
		if (edgeIdx <= 0) return null;
		int[] edgeIds = graph.getEdgeIds();
		int[] sourceIds = graph.getEdgeSourceIds();
		int[] targetIds = graph.getEdgeTargetIds();
		// the ids of both directions differ by one, the reverse one being the greater
		int base = edgeIds[edgeIdx] & Integer.MAX_VALUE;
		// E.g. id 7 (forward) has twin 8, id 8 (reverse) has twin 7.
		int twinBase = Graph.isReverse(edgeIds[edgeIdx]) ? base - 1 : base + 1;
		int[] outs = graph.findOutgoingEdges(targetIds[edgeIdx]);
		for (int i = 0; null != outs && i < outs.length; i++) {
			int twin = outs[i];
			// The twin leaves from this edge's target and leads back to its source.
			if ((edgeIds[twin] & Integer.MAX_VALUE) == twinBase && targetIds[twin] == sourceIds[edgeIdx]) {
				float kmFull = graph.getEdgeCostsKm()[edgeIdx];
				// A part takes the twin's costs in proportion: 0.3 of 1.2 km gives 0.25. A full
				// length of 0 takes the whole cost.
				float part = kmFull == 0 ? 1f : km / kmFull;
				// The overlay source and target are swapped, not the graph edge's.
				return new OverlayEdge(twin, targetId, sourceId, graph.getEdgeCostsKm()[twin] * part,
						graph.getEdgeCostsH()[twin] * part, null == geometry ? null : geometry.copy().reverse());
			}
		}
		return null;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(idx);
		outStream.writeInt(edgeIdx);
		outStream.writeInt(sourceId);
		outStream.writeInt(targetId);
		outStream.writeInt(Float.floatToIntBits(km));
		outStream.writeInt(Float.floatToIntBits(h));
		// A flag byte tells readFromStream whether geometry bytes follow.
		outStream.writeByte((byte) (null == geometry ? 0 : 1));
		if (geometry != null) geometry.writeToStream(outStream);
	}

	@Override
	public OverlayEdge readFromStream(InStream inStream) {
		idx = inStream.readInt();
		edgeIdx = inStream.readInt();
		sourceId = inStream.readInt();
		targetId = inStream.readInt();
		km = Float.intBitsToFloat(inStream.readInt());
		h = Float.intBitsToFloat(inStream.readInt());
		geometry = 0 == inStream.readByte() ? null : new LatLons().readFromStream(inStream);
		return this;
	}
}
