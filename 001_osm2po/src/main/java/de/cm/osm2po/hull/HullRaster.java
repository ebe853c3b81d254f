package de.cm.osm2po.hull;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.routing.Graph;

/**
 * A grid of square cells over graph vertices, used by the {@link ConcaveHull} to find vertices
 * near a hull segment.
 */
public class HullRaster {

	public HullRaster(Graph graph, Log log) {
		throw new UnsupportedOperationException("[F]");
	}

	/**
	 * Sorts the vertices into cells of the given size (degrees).
	 */
	public void build(int[] vids, float gridSize) {
		throw new UnsupportedOperationException("[F]");
	}

	/**
	 * @return the highest vertex ID given to {@link #build(int[], float)}
	 */
	public int getMaxVertexId() {
		throw new UnsupportedOperationException("[F]");
	}

	/**
	 * @return the IDs of the cells within depth of the line between two vertices
	 */
	public int[] rasterLine(int vid1, int vid2, float depth) {
		throw new UnsupportedOperationException("[F]");
	}

	/**
	 * @return the IDs of the cells within depth of the line from (y1, x1) to (y2, x2)
	 */
	public int[] rasterLine(double y1, double x1, double y2, double x2, float depth) {
		throw new UnsupportedOperationException("[F]");
	}

	/**
	 * @return the vertex IDs in the cell, or null if it is empty
	 */
	public int[] getCell(int cellId) {
		throw new UnsupportedOperationException("[F]");
	}

	/**
	 * @return the outline of the cell as a closed ring
	 */
	public LatLons toRect(int cellId) {
		throw new UnsupportedOperationException("[F]");
	}
}
