/*
 * Holds a multipolygon as an array of polygons, each an array of LatLons rings whose first ring is
 * the outer boundary and whose others are holes, together with id, clazz, flags and name. The full
 * constructor computes areaSize and centroid from the polygon with the largest net area; the
 * stream form stores both rather than recomputing them on reading. contains applies the
 * outer-minus-holes rule per polygon, and compareTo puts larger areaSize first. index lives only
 * in memory.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

import java.util.Arrays;

public final class MultiPolygon implements OsmObject<MultiPolygon>, Comparable<MultiPolygon> {

	private long id;
	private byte clazz;
	private int flags;
	private VarString name;

	/**
	 * polygons[i][0] is the outer ring of polygon i, polygons[i][1..] are its inner rings.
	 */
	private LatLons[][] polygons;
	/**
	 * Packed coordinate, from LatLon.getCoord, of the centroid of the outer ring of the largest
	 * polygon.
	 */
	private long centroid;
	
	// Approximate absolute area-size in square degrees, can be used for sorting
	private float areaSize; 

	// Must NOT mapped to file.
	private transient int index;

	public MultiPolygon() {
	}

	public MultiPolygon(long id, byte clazz, int flags, VarString name, LatLons[][] polygons) {
		// A null name is replaced by an empty VarString.
		if (null == name) {
			name = new VarString();
		}
		this.id = id;
		this.clazz = clazz;
		this.flags = flags;
		this.name = name;
		this.polygons = polygons;
		calcHints();
	}

	public void clear() {
		id = 0;
		clazz = 0;
		flags = 0;
		name = null;
		areaSize = 0;
		centroid = 0;
		index = 0;
		polygons = null;
	}

	/**
	 * Polygons.
	 * First ring of each polygon is always the outer boundary.
	 * @return
	 */
	public final LatLons[][] getPolygons() {
		return polygons;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public byte getClazz() {
		return clazz;
	}

	@Override
	public VarString getName() {
		return name;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public long getCentroid() {
		return centroid;
	}

	/**
	 * Approximate area in square degrees.
	 * 
	 * @return
	 */
	public float getAreaSize() {
		return areaSize;
	}

	// ##################################################################
	// Odd-even rule with closed interior ring spezial
	// ##################################################################
	public final boolean contains(double lat, double lon) {
		if (polygons != null) {
			for (LatLons[] plg : polygons) {
				int nRings = (null == plg ? 0 : plg.length);
				int i = 0;
				for (; i < nRings; i++) {
					final LatLons ring = plg[i];
					// The outer ring (i 0) must contain the point and no inner ring may; the first
					// failure breaks early and leaves i below nRings.
					if (0 == i ? !ring.contains(lat, lon) : ring.contains(lat, lon)) {
						break;
					}
				}
				// Every ring passed, so this polygon holds the point; one such polygon is enough.
				if (nRings == i) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		if (null == polygons) {
			return "NULL";
		}
		String s = "Id:" + id + " Name:'" + name + "'" + " Clazz:" + clazz + " Flags:" + flags
				+ " Cenroid:" + new LatLon().setCoord(centroid)
				+ " AreaSize:" + areaSize + " Polygons[" + polygons.length + "]:";
		for (int i = 0; i < polygons.length; i++) {
			LatLons[] poly = polygons[i];
			for (int j = 0; j < poly.length; j++) {
				s += "\n[" + i + "]" + (0 == j ? "Outer:" : ("Inner" + j + ":")) + poly[j];
			}
		}
		return s;
	}

	@Override
	public boolean equals(Object obj) {
		if (null == obj) {
			return false;
		}
		if (!(obj instanceof MultiPolygon)) {
			return false;
		}
		MultiPolygon that = (MultiPolygon) obj;
		if (that.id != id) {
			return false;
		}
		if (that.clazz != clazz) {
			return false;
		}
		if (that.flags != flags) {
			return false;
		}
		int nPolygons = polygons.length;
		if (that.polygons.length != nPolygons) {
			return false;
		}
		LatLons[] thatRings;
		LatLons[] thisRings;
		// Rings are compared with LatLons.equals, by coordinates; name, centroid and areaSize take
		// no part.
		for (int i = 0; i < nPolygons; i++) {
			thatRings = that.polygons[i];
			thisRings = this.polygons[i];
			if (!Arrays.equals(thatRings, thisRings)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void writeToStream(final OutStream outStream) {
		outStream.writeByte(clazz);
		// Flags are widened as unsigned 32 bits, so a negative int is written as a large positive
		// value; readFromStream casts it back to int.
		VarNum.writeUnsigned(flags & 0x00000000ffffffffL, outStream);
		VarNum.writeUnsigned(id, outStream);
		// A null name is written as empty and so reads back as an empty VarString.
		if (null == name) {
			VarString.EMPTY.writeToStream(outStream);
		} else {
			name.writeToStream(outStream);
		}
		int nPolygons = (null == polygons ? 0 : polygons.length);
		VarNum.writeUnsigned(nPolygons, outStream);
		if (nPolygons > 0) {
			for (LatLons[] poly : polygons) {
				VarNum.writeUnsigned(poly.length, outStream);
				for (LatLons ring : poly) {
					ring.writeToStream(outStream);
				}
			}
		}
		// Centroid and areaSize follow only when there is at least one polygon; readFromStream
		// mirrors this and sets both to 0 otherwise.
		if (nPolygons > 0) {
			outStream.writeLong(centroid);
			outStream.writeInt(Float.floatToIntBits(areaSize));
		}
	}

	@Override
	public MultiPolygon readFromStream(final InStream inStream) {
		this.clazz = inStream.readByte();
		this.flags = (int) VarNum.readUnsigned(inStream);
		this.id = VarNum.readUnsigned(inStream);
		this.name = new VarString().readFromStream(inStream);
		int nPolygons = (int) VarNum.readUnsigned(inStream);
		polygons = new LatLons[nPolygons][];
		for (int i = 0; i < nPolygons; i++) {
			int nRings = (int) VarNum.readUnsigned(inStream);
			LatLons[] poly = new LatLons[nRings];
			for (int j = 0; j < nRings; j++) {
				poly[j] = new LatLons().readFromStream(inStream);
			}
			polygons[i] = poly;
		}
		if (nPolygons > 0) {
			centroid = inStream.readLong();
			areaSize = Float.intBitsToFloat(inStream.readInt());
		} else {
			centroid = 0;
			areaSize = 0;
		}
		return this;
	}

	/**
	 * For each polygon, net area is the outer ring's absolute area minus each inner ring's, e.g.
	 * outer 4 with holes 1 and 0.5 gives 2.5. The polygon with the largest net area sets areaSize
	 * and, from its outer ring, centroid; both stay 0 when no net area is positive.
	 */
	private void calcHints() {
		areaSize = 0;
		centroid = 0;
		if (polygons != null) {
			for (LatLons[] plg : polygons) {
				float ringSize = 0;
				long ringCentroid = 0;
				int nRings = (null == plg ? 0 : plg.length);
				for (int i = 0; i < nRings; i++) {
					LatLons ring = plg[i];
					if (0 == i) {
						ringCentroid = ring.centroid().getCoord();
						ringSize += StrictMath.abs(ring.area());
					} else {
						ringSize -= StrictMath.abs(ring.area());
					}
				}
				if (ringSize > areaSize) {
					areaSize = ringSize;
					centroid = ringCentroid;
				}
			}
		}
	}

	/*
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(MultiPolygon that) {
		// Larger areaSize sorts first: -1 when this is larger, 0 when equal, and 1 when smaller or
		// when that is null.
		if (null != that && !(this.areaSize < that.areaSize)) {
			if (this.areaSize > that.areaSize) {
				return -1;
			}
			return 0;
		}
		return 1;
	}

}
