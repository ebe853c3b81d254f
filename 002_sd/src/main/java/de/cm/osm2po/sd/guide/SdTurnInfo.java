package de.cm.osm2po.sd.guide;

import de.cm.osm2po.sd.routing.SdEdge;
import de.cm.osm2po.sd.routing.SdGeoUtils;
import de.cm.osm2po.sd.routing.SdGraph;
import de.cm.osm2po.sd.routing.SdPath;
import de.cm.osm2po.sd.routing.SdSection;

import java.util.Arrays;

/**
 * One branch at the node between two edges of a path: its section, its turn angle and a type bit
 * set (2 and 4 restricted, 8 drivable).
 */
public class SdTurnInfo {

	/** the turn into the branch is forbidden by the no-turn bits of the arriving edge */
	static final int TYPE_NO_TURN = 2;
	/** the branch runs against a one-way */
	static final int TYPE_WRONG_WAY = 4;
	/** the branch is a vehicle way */
	static final int TYPE_DRIVABLE = 8;

	private SdSection section;
	private int angle;
	private int type;

	private SdTurnInfo(SdSection section, int angle, int type) {
		this.section = section;
		this.angle = angle;
		this.type = type;
	}

	/**
	 * The branches at the end of the path's edge edgeIdx; index 0 is the path's own next edge, the
	 * others are the alternatives at that node. Turning back the way the path came is no
	 * alternative.
	 */
	public static SdTurnInfo[] fetchTurnInfos(SdGraph sdGraph, int edgeIdx, SdPath sdPath) {
		SdSection secFrom = sdPath.fetchSection(sdGraph, edgeIdx);
		SdSection secTo = sdPath.fetchSection(sdGraph, edgeIdx + 1);

		long[] coordsFrom = secFrom.getCoords();
		int n = coordsFrom.length;
		// Direction of the arriving edge's last segment; the geometry needs at least two points.
		double dirFrom = SdGeoUtils.calcTurnAngle(coordsFrom[n - 2], coordsFrom[n - 1]);
		int noTurnBits = secFrom.getEdge().noTurnBits;

		// Siblings are the edges leaving the node where the path turns, starting at that node's
		// first edge.
		int firstIdx = sdGraph.findFirstSiblingEdgeIdx(secTo.getEdgeIdx());
		int uTurnIdx = sdGraph.findReverseEdgeIdx(secFrom.getEdgeIdx());
		SdEdge[] edgesBuf = sdGraph.getEdgesBuffer();
		int nSiblings = sdGraph.findSiblingEdges(firstIdx, edgesBuf);

		SdTurnInfo[] turnInfos = new SdTurnInfo[nSiblings + 1];
		// The path's own branch goes first; its position counts from the node's first edge, as the
		// no-turn bits do.
		turnInfos[0] = create(secTo, dirFrom, secTo.getEdgeIdx() - firstIdx, noTurnBits);
		int nInfos = 1;
		for (int i = 0; i < nSiblings; i++) {
			int idx = firstIdx + i;
			// Skips the path's own edge, already at index 0, and the U-turn back along the
			// arriving edge.
			if (idx != secTo.getEdgeIdx() && idx != uTurnIdx) {
				// Copied because the shared buffer is overwritten by the next sibling read.
				SdSection section = new SdSection(idx, edgesBuf[i].copy(), sdGraph.lookupGeometry(idx));
				turnInfos[nInfos++] = create(section, dirFrom, i, noTurnBits);
			}
		}
		// Trimmed to the branches actually kept.
		return Arrays.copyOf(turnInfos, nInfos);
	}

	/**
	 * @param pos the branch's position among the edges leaving the node
	 */
	private static SdTurnInfo create(SdSection section, double dirFrom, int pos, int noTurnBits) {
		long[] coords = section.getCoords();
		double angle = SdGeoUtils.calcTurnAngle(coords[0], coords[1]) - dirFrom;
		// Normalised to (-180, 180], e.g. 170 - (-170) = 340 becomes -20.
		if (angle > 180) {
			angle -= 360;
		} else if (angle <= -180) {
			angle += 360;
		}

		SdEdge edge = section.getEdge();
		int type = 0;
		// There are only 8 no-turn bits; positions from 8 on are never restricted.
		if (pos < 8 && (noTurnBits & (1 << pos)) != 0) {
			type |= TYPE_NO_TURN;
		}
		// The one-way and reverse bits are both set.
		if ((edge.metaByte & 0xc0) == 0xc0) {
			type |= TYPE_WRONG_WAY;
		}
		if ((edge.flags & 0x01) != 0) {
			type |= TYPE_DRIVABLE;
		}
		return new SdTurnInfo(section, (int) Math.round(angle), type);
	}

	public SdSection getSection() {
		return section;
	}

	/**
	 * Turn angle in degrees, negative to the left.
	 */
	public int getAngle() {
		return angle;
	}

	public int getType() {
		return type;
	}

}
