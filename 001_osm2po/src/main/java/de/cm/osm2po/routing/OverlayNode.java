package de.cm.osm2po.routing;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

import java.util.Properties;

/**
 * A routing position that either sits on a graph vertex (it then keeps the vertex id) or lies on
 * an edge at a ratio between its source and target. The {@link OverlayGraph} gives nodes on an
 * edge their own vertex ids after the graph's ids and splits the edge at them.
 */
public class OverlayNode implements Var<OverlayNode> {

	public OverlayNode() {
	}

	/**
	 * A node on the graph vertex with the given id.
	 */
	public OverlayNode(int id) {
		throw new UnsupportedOperationException("[E]");
	}

	/**
	 * A node at a coordinate, not yet bound to the graph; see {@link #snap(Graph, Properties)}.
	 */
	public OverlayNode(float lat, float lon) {
		throw new UnsupportedOperationException("[E]");
	}

	/**
	 * Binds this node to the closest vertex or edge of the graph.
	 * @return false if nothing close was found
	 */
	public boolean snap(Graph graph, Properties params) {
		throw new UnsupportedOperationException("[E]");
	}

	/**
	 * Creates the overlay edge that runs from one node to the other along the edge they share.
	 */
	public static OverlayEdge createOverlayEdge(Graph graph, OverlayNode source, OverlayNode target) {
		throw new UnsupportedOperationException("[E]");
	}

	public boolean isOnVertex() {
		throw new UnsupportedOperationException("[E]");
	}

	public boolean isOnEdge() {
		throw new UnsupportedOperationException("[E]");
	}

	/**
	 * @return true once an {@link OverlayGraph} has given this node its overlay id
	 */
	public boolean isInserted() {
		throw new UnsupportedOperationException("[E]");
	}

	public int getId() {
		throw new UnsupportedOperationException("[E]");
	}

	public void setId(int id) {
		throw new UnsupportedOperationException("[E]");
	}

	public int getEdgeIdx() {
		throw new UnsupportedOperationException("[E]");
	}

	/**
	 * @return the position on the edge, from its source (0) to its target (1)
	 */
	public float getRatio() {
		throw new UnsupportedOperationException("[E]");
	}

	public void setLat(float lat) {
		throw new UnsupportedOperationException("[E]");
	}

	public void setLon(float lon) {
		throw new UnsupportedOperationException("[E]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[E]");
	}

	@Override
	public OverlayNode readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[E]");
	}
}
