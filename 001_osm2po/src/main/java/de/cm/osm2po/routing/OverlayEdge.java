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
		throw new UnsupportedOperationException("[E]");
	}

	public void setIdx(int idx) {
		throw new UnsupportedOperationException("[E]");
	}

	public int getEdgeIdx() {
		throw new UnsupportedOperationException("[E]");
	}

	public int getSourceId() {
		throw new UnsupportedOperationException("[E]");
	}

	public float getKm() {
		throw new UnsupportedOperationException("[E]");
	}

	public float getH() {
		throw new UnsupportedOperationException("[E]");
	}

	/**
	 * @return the same part in the opposite direction, or null if the edge cannot be used that way
	 */
	public OverlayEdge copyReversed(Graph graph) {
		throw new UnsupportedOperationException("[E]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[E]");
	}

	@Override
	public OverlayEdge readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[E]");
	}
}
