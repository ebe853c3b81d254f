package de.cm.osm2po.hull;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * One segment of a hull ring, from its vertex to the vertex of the next segment. The segments
 * form a circular list; iterating walks the whole ring once. Ordered by priority for the
 * {@link ConcaveHull}'s queue.
 */
public class HullSegment implements Iterable<HullSegment>, Comparable<HullSegment> {

	private int vertexId;
	private HullSegment next;
	private float priority;

	/**
	 * Starts a ring with this single segment.
	 */
	public HullSegment(int vertexId) {
		this.vertexId = vertexId;
		// A lone segment points to itself, so the ring is closed from the start and iterating
		// yields just this one segment.
		this.next = this;
	}

	/**
	 * Inserts a segment for the vertex right after this one.
	 * @return the new segment
	 */
	public HullSegment insertNext(int vertexId) {
		HullSegment hs = new HullSegment(vertexId);
		// The new segment takes over the old successor before this one points to it, so the ring
		// stays closed.
		hs.next = this.next;
		this.next = hs;
		return hs;
	}

	public int getVertexId() {
		return vertexId;
	}

	public HullSegment getNext() {
		return next;
	}

	public float getPriority() {
		return priority;
	}

	public void setPriority(float priority) {
		this.priority = priority;
	}

	/**
	 * @return the segment as a line from its vertex to the next one
	 */
	public LatLons toLine(float[] lats, float[] lons) {
		return new LatLons()
				.append(new LatLon(lats[vertexId], lons[vertexId]))
				.append(new LatLon(lats[next.vertexId], lons[next.vertexId]));
	}

	/**
	 * Walks the ring once, starting with this segment.
	 */
	@Override
	public Iterator<HullSegment> iterator() {
		return new Iterator<HullSegment>() {
			private HullSegment hs = HullSegment.this;
			private boolean started;

			@Override
			public boolean hasNext() {
				// Before the first next() the cursor is the start itself, so the flag lets the
				// first segment out; the walk ends when it comes round again.
				return !started || hs != HullSegment.this;
			}

			@Override
			public HullSegment next() {
				if (!hasNext()) throw new NoSuchElementException();
				started = true;
				HullSegment current = hs;
				hs = hs.next;
				return current;
			}
		};
	}

	/**
	 * The longer segment comes first, so the queue digs the longest segment next.
	 */
	@Override
	public int compareTo(HullSegment other) {
		// The arguments are swapped, so a higher priority compares as smaller and a min-ordered
		// queue hands it out first.
		return Float.compare(other.priority, priority);
	}
}
