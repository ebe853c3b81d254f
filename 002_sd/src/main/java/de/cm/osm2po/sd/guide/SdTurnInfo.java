package de.cm.osm2po.sd.guide;

import de.cm.osm2po.sd.routing.SdGraph;
import de.cm.osm2po.sd.routing.SdPath;
import de.cm.osm2po.sd.routing.SdSection;

/**
 * One branch at the node between two edges of a path: its section, its turn angle and a type bit
 * set (2 and 4 restricted, 8 drivable).
 */
public class SdTurnInfo {

	/**
	 * The branches at the end of the path's edge edgeIdx; index 0 is the path's own next edge, the
	 * others are the alternatives at that node.
	 */
	public static SdTurnInfo[] fetchTurnInfos(SdGraph sdGraph, int edgeIdx, SdPath sdPath) {
		throw new UnsupportedOperationException("[L]");
	}

	public SdSection getSection() {
		throw new UnsupportedOperationException("[L]");
	}

	/**
	 * Turn angle in degrees, negative to the left.
	 */
	public int getAngle() {
		throw new UnsupportedOperationException("[L]");
	}

	public int getType() {
		throw new UnsupportedOperationException("[L]");
	}

}
