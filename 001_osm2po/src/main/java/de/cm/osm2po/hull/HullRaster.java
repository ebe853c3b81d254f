package de.cm.osm2po.hull;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.routing.Graph;

import java.util.Arrays;

/**
 * A grid of square cells over graph vertices, used by the {@link ConcaveHull} to find vertices
 * near a hull segment. A cell id is row * columns + column, counted from the south-west corner
 * of the vertices given to {@link #build(int[], float)}.
 */
public class HullRaster {

	private float[] lats;
	private float[] lons;
	private Log log;

	private float gridSize;
	private double minLat;
	private double minLon;
	private int nRows;
	private int nCols;
	private int maxVertexId;

	/** ids of the cells holding vertices, ascending */
	private int[] cellIds;
	/** per entry of cellIds the start of its vertices in cellVids, one more entry at the end */
	private int[] cellStarts;
	private int[] cellVids;

	public HullRaster(Graph graph, Log log) {
		lats = graph.getLats();
		lons = graph.getLons();
		this.log = null == log ? Log.empty() : log;
	}

	/**
	 * Sorts the vertices into cells of the given size (degrees).
	 */
	public void build(int[] vids, float gridSize) {
		this.gridSize = gridSize;
		minLat = Double.MAX_VALUE;
		minLon = Double.MAX_VALUE;
		double maxLat = -Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		// Starts at 0, so an empty build reports 0.
		maxVertexId = 0;
		for (int vid : vids) {
			minLat = Math.min(minLat, lats[vid]);
			minLon = Math.min(minLon, lons[vid]);
			maxLat = Math.max(maxLat, lats[vid]);
			maxLon = Math.max(maxLon, lons[vid]);
			maxVertexId = Math.max(maxVertexId, vid);
		}
		// Truncation plus one leaves room for a vertex on the max edge: a span of 0.035 at size
		// 0.01 gives 4 rows.
		nRows = vids.length == 0 ? 0 : (int) ((maxLat - minLat) / gridSize) + 1;
		nCols = vids.length == 0 ? 0 : (int) ((maxLon - minLon) / gridSize) + 1;

		// cell id in the high half, vertex id in the low half, so sorting groups the cells
		long[] pairs = new long[vids.length];
		for (int i = 0; i < vids.length; i++) {
			int vid = vids[i];
			// Vertex ids must be non-negative, or sign bits would fill the cell half. Cell ids are
			// non-negative too, so sorting the longs orders by cell, then by vertex.
			pairs[i] = ((long) cellOf(lats[vid], lons[vid]) << 32) | vid;
		}
		Arrays.sort(pairs);

		cellIds = new int[pairs.length];
		cellStarts = new int[pairs.length + 1];
		cellVids = new int[pairs.length];
		int nCells = 0;
		for (int i = 0; i < pairs.length; i++) {
			int cellId = (int) (pairs[i] >>> 32);
			// The sorted pairs put each cell's vertices together, so cellIds comes out ascending,
			// as getCell's binary search needs.
			if (0 == nCells || cellIds[nCells - 1] != cellId) {
				cellIds[nCells] = cellId;
				cellStarts[nCells++] = i;
			}
			cellVids[i] = (int) pairs[i];
		}
		cellStarts[nCells] = pairs.length;
		cellIds = Arrays.copyOf(cellIds, nCells);
		cellStarts = Arrays.copyOf(cellStarts, nCells + 1);
		log.debug("Raster of " + nRows + "x" + nCols + " cells, " + nCells + " with vertices");
	}

	private int cellOf(double lat, double lon) {
		// At size 0.01 with minLat 50.0, latitude 50.035 is row 3.
		int row = (int) ((lat - minLat) / gridSize);
		int col = (int) ((lon - minLon) / gridSize);
		return row * nCols + col;
	}

	/**
	 * @return the highest vertex ID given to {@link #build(int[], float)}
	 */
	public int getMaxVertexId() {
		return maxVertexId;
	}

	/**
	 * @return the IDs of the cells within depth of the line between two vertices
	 */
	public int[] rasterLine(int vid1, int vid2, float depth) {
		return rasterLine(lats[vid1], lons[vid1], lats[vid2], lons[vid2], depth);
	}

	/**
	 * @return the IDs of the cells within depth of the line from (y1, x1) to (y2, x2)
	 */
	public int[] rasterLine(double y1, double x1, double y2, double x2, float depth) {
		// The line's box is widened by depth and clamped to the grid. It is empty when the line
		// lies wholly outside the grid, and always empty when there are no vertices, since nRows
		// is then 0.
		int row1 = Math.max(0, (int) Math.floor((Math.min(y1, y2) - depth - minLat) / gridSize));
		int row2 = Math.min(nRows - 1, (int) Math.floor((Math.max(y1, y2) + depth - minLat) / gridSize));
		int col1 = Math.max(0, (int) Math.floor((Math.min(x1, x2) - depth - minLon) / gridSize));
		int col2 = Math.min(nCols - 1, (int) Math.floor((Math.max(x1, x2) + depth - minLon) / gridSize));
		if (row2 < row1 || col2 < col1) return new int[0];

		// a cell counts if its centre lies within depth plus half its diagonal
		double reach = depth + gridSize * Math.sqrt(0.5);
		double ax = x2 - x1;
		double ay = y2 - y1;
		double aa = ax * ax + ay * ay;
		int[] cells = new int[(row2 - row1 + 1) * (col2 - col1 + 1)];
		int n = 0;
		for (int row = row1; row <= row2; row++) {
			double cy = minLat + (row + 0.5) * gridSize;
			for (int col = col1; col <= col2; col++) {
				double cx = minLon + (col + 0.5) * gridSize;
				// e is the centre's projection onto the line as a fraction of its length, clamped
				// to the segment. A line whose two ends are equal measures from that point.
				double e = aa == 0 ? 0 : ((cx - x1) * ax + (cy - y1) * ay) / aa;
				e = Math.max(0, Math.min(1, e));
				if (Math.hypot(cx - (x1 + ax * e), cy - (y1 + ay * e)) <= reach) {
					cells[n++] = row * nCols + col;
				}
			}
		}
		return Arrays.copyOf(cells, n);
	}

	/**
	 * @return the vertex IDs in the cell, or null if it is empty
	 */
	public int[] getCell(int cellId) {
		int i = Arrays.binarySearch(cellIds, cellId);
		if (i < 0) return null;
		return Arrays.copyOfRange(cellVids, cellStarts[i], cellStarts[i + 1]);
	}

	/**
	 * @return the outline of the cell as a closed ring
	 */
	public LatLons toRect(int cellId) {
		// Takes a cell id from this raster's last build, since nCols must match.
		int row = cellId / nCols;
		int col = cellId % nCols;
		double lat1 = minLat + row * gridSize;
		double lon1 = minLon + col * gridSize;
		double lat2 = lat1 + gridSize;
		double lon2 = lon1 + gridSize;
		// South-west, south-east, north-east, north-west, then the first corner again.
		return new LatLons()
				.append(new LatLon(lat1, lon1))
				.append(new LatLon(lat1, lon2))
				.append(new LatLon(lat2, lon2))
				.append(new LatLon(lat2, lon1))
				.append(new LatLon(lat1, lon1));
	}
}
