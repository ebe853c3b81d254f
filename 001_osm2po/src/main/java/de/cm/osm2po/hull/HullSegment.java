package de.cm.osm2po.hull;

import de.cm.osm2po.model.LatLons;

import java.util.Iterator;

/**
 * One segment of a hull ring, from its vertex to the vertex of the next segment. The segments
 * form a circular list; iterating walks the whole ring once. Ordered by priority for the
 * {@link ConcaveHull}'s queue.
 */
public class HullSegment implements Iterable<HullSegment>, Comparable<HullSegment> {

	/**
	 * Starts a ring with this single segment.
	 */
	public HullSegment(int vertexId) {
		throw new UnsupportedOperationException("[F]");
	}

	/**
	 * Inserts a segment for the vertex right after this one.
	 * @return the new segment
	 */
	public HullSegment insertNext(int vertexId) {
		throw new UnsupportedOperationException("[F]");
	}

	public int getVertexId() {
		throw new UnsupportedOperationException("[F]");
	}

	public HullSegment getNext() {
		throw new UnsupportedOperationException("[F]");
	}

	public float getPriority() {
		throw new UnsupportedOperationException("[F]");
	}

	public void setPriority(float priority) {
		throw new UnsupportedOperationException("[F]");
	}

	/**
	 * @return the segment as a line from its vertex to the next one
	 */
	public LatLons toLine(float[] lats, float[] lons) {
		throw new UnsupportedOperationException("[F]");
	}

	@Override
	public Iterator<HullSegment> iterator() {
		throw new UnsupportedOperationException("[F]");
	}

	@Override
	public int compareTo(HullSegment other) {
		throw new UnsupportedOperationException("[F]");
	}
}
