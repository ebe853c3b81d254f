package de.cm.osm2po.sd.routing;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Arrays;
import java.util.Objects;

/**
 * Co-location point of user coordinates.
 */
public class SdTouchPoint {

  private int edgeIdx; // id of closest edge

  private int pointIdx; // exact point
  private boolean isPoint; // exactly on point
  private double lat, lon; // touch point coordinates
  private double ratio; // length of geometryIn / length of geometry.
  private long[] geometry;
  private long[] geometryIn;
  private long[] geometryOut;

  public int getEdgeIdx() {
    return edgeIdx;
  }

  public int getEdgePointIdx() {
    return pointIdx;
  }

  public boolean isPoint() {
    return isPoint;
  }

  public double getLat() {
    return lat;
  }

  public double getLon() {
    return lon;
  }

  public double getRatio() {
    return ratio;
  }

  public long[] getGeometryIn() {
    return geometryIn;
  }

  public long[] getGeometryOut() {
    return geometryOut;
  }

  /**
   * Private constructor.
   */
  private SdTouchPoint() {
  }

  /**
   * Creates a robust touchpoint from latitude and longitude. Binding can be
   * Either to a car graph or to a bicycle graph.
   */
  public static SdTouchPoint create(SdGraph sdGraph, float lat, float lon, boolean carMode) {
    if (carMode) {
      return create(sdGraph, lat, lon, 1);
    } else {
      return create(sdGraph, lat, lon, 6);
    }

  }

  /**
   * Creates a robust touchpoint from latitude and longitude without filtering
   * edges by car or bicycle.
   */
  public static SdTouchPoint create(SdGraph sdGraph, float lat, float lon) {
    // Flags 0 disables edge filtering.
    return create(sdGraph, lat, lon, 0);
  }

  public static SdTouchPoint create(SdGraph sdGraph, float lat, float lon, int edgeFlags) {
    int[] edgeIdxs = sdGraph.findCloseEdgeIdxs(lat, lon);
    SdTouchPoint tp = create(sdGraph, lat, lon, edgeIdxs, edgeFlags);
    if (tp != null) {
      tp.splitEdgeAndCalcRatio();
      return tp;
    }
    return null;
  }

  /**
   * Creates a touchpoint from an exact edge and a point index. The point index
   * is either an endpoint of the edge or a inner point of the geometry of the
   * edge. A touchpoint has an edge, a point index, a boolean that tells if the
   * lookup was exactly on this point (besides a lot of extra information for
   * performance reasons).
   * 
   * <PRE>
   *  x--x-----x---x--x--x  edge should not be reversed  
   *  0  1  2  3   4  5  6
   *  
   *  edgeIdx  = 99
   *  pointIds = 3
   *  isPoint  = true
   *                      
   *   Lat/Lon:
   *            x
   *         x     x
   *      x           x
   *   x                 x
   * </PRE>
   */
  public static SdTouchPoint create(SdGraph sdGraph, double lat, double lon, int edgeIdx, int pointIdx, boolean isPoint) {

    SdEdge sdEdge = sdGraph.readEdge(edgeIdx, new SdEdge());
    // Geometry is taken in stored edge direction, so reversed edges cannot be used.
    if (sdEdge.isReverse()) {
      throw new IllegalArgumentException("Edge must not be reversed");
    }

    long[] coords = sdGraph.lookupGeometry(edgeIdx);
    if (pointIdx > coords.length - 1) {
      throw new IllegalArgumentException("Point Index out of range");
    }

    SdTouchPoint tp = new SdTouchPoint();
    tp.lat = lat;
    tp.lon = lon;
    tp.edgeIdx = edgeIdx;
    tp.pointIdx = pointIdx;
    tp.isPoint = isPoint;
    tp.geometry = coords;
    tp.splitEdgeAndCalcRatio();

    return tp;
  }

  /**
   * Load serialized touchpoint.
   */
  public static SdTouchPoint load(DataInput dis) {
    // Any read failure, including truncated input, yields null.
    try {
      SdTouchPoint tp = new SdTouchPoint();
      tp.edgeIdx = dis.readInt();
      tp.pointIdx = dis.readInt();
      tp.isPoint = dis.readByte() == 1;

      long coord = dis.readLong();
      tp.lat = SdGeoUtils.latOf(coord);
      tp.lon = SdGeoUtils.lonOf(coord);

      tp.geometry = loadGeometry(dis);
      tp.geometryIn = loadGeometry(dis);
      tp.geometryOut = loadGeometry(dis);
      // The ratio is not saved; it follows from the saved geometries as in splitEdgeAndCalcRatio().
      tp.ratio = SdGeoUtils.calcLengthKm(tp.geometryIn) / SdGeoUtils.calcLengthKm(tp.geometry);

      return tp;

    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Create touchpoint from identifying key.
   * 
   * <PRE>
   * Form: coord-edgeIdx-pointIdx-isPoint
   * </PRE>
   */
  public static SdTouchPoint create(SdGraph sdGraph, String key) {
    try {
      if (null == key || null == sdGraph) {
        return null;
      }
      String[] attribs = key.split("-");
      long coord = Long.parseLong(attribs[0]);
      double lat = SdGeoUtils.latOf(coord);
      double lon = SdGeoUtils.lonOf(coord);
      int edgeIdx = Integer.parseInt(attribs[1]);
      int pointIdx = Integer.parseInt(attribs[2]);
      // Any nonzero value means true.
      boolean isPoint = Integer.parseInt(attribs[3]) == 0 ? false : true;
      return create(sdGraph, lat, lon, edgeIdx, pointIdx, isPoint);

    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof SdTouchPoint)) {
      return false;
    }
    SdTouchPoint that = (SdTouchPoint) obj;
    // pointIdx and isPoint are not part of equality.
    return this.edgeIdx == that.edgeIdx && this.lat == that.lat && this.lon == that.lon;
  }

  @Override
  public int hashCode() {
    return Objects.hash(edgeIdx, lat, lon);
  }

  /**
   * Touchpoint key used for serialization - the counterpart of create(String
   * key).
   * 
   * <PRE>
   * Form: coord-edgeIdx-pointIdx-isPoint
   * </PRE>
   */
  public String getKey() {
    long coord = SdGeoUtils.toCoord(lat, lon);
    return coord + "-" + edgeIdx + "-" + pointIdx + "-" + (isPoint ? 1 : 0);
  }

  /**
   * Transient serialization. Doesn't save the sdGraph, only the touchpoint.
   */
  public boolean save(DataOutput dos) {
    // Field order must match load().
    try {
      dos.writeInt(edgeIdx);
      dos.writeInt(pointIdx);
      dos.writeByte(isPoint ? 1 : 0);
      dos.writeLong(SdGeoUtils.toCoord(lat, lon));

      writeGeometry(geometry, dos);
      writeGeometry(geometryIn, dos);
      writeGeometry(geometryOut, dos);

      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static SdTouchPoint create(SdGraph sdGraph, double lat, double lon, int[] edgeIdxs, int edgeFlags) {
    SdTouchPoint tp = new SdTouchPoint();
    boolean found = false;
    double minDist = Double.MAX_VALUE;
    double dist = minDist;

    // Distances are measured in EPSG:900913 projected units, not degrees; they are only compared
    // with each other, never returned.
    double p3y = SdGeoUtils.EPSG_4326_TO_900913_Lat(lat);
    double p3x = SdGeoUtils.EPSG_4326_TO_900913_Lon(lon);

    for (int i = 0; i < edgeIdxs.length; i++) {
      int edgeIdx = edgeIdxs[i];

      if (edgeFlags != 0) {
        int flags = sdGraph.peekFlags(edgeIdx);
        // Only the low 8 bits of the edge flags are tested; an edge is kept if it shares any bit
        // with edgeFlags. edgeFlags 0 skips this filter.
        if (0 == (flags & edgeFlags & 0xFF)) {
          continue;
        }
      }

      long[] coords = sdGraph.lookupGeometry(edgeIdx);

      for (int j = 0; j < coords.length; j++) {

        double p1y = SdGeoUtils.EPSG_4326_TO_900913_Lat(SdGeoUtils.latOf(coords[j]));
        double p1x = SdGeoUtils.EPSG_4326_TO_900913_Lon(SdGeoUtils.lonOf(coords[j]));

        // 1.step) Check if edge point is closer to
        // to the coordinates than the current minDist
        dist = StrictMath.hypot(p3x - p1x, p3y - p1y);
        if (dist < minDist) {
          minDist = dist;
          found = true;
          tp.pointIdx = j;
          // Holds projected values until converted back at the end, so lat/lon are meaningful only
          // once found is true.
          tp.lat = p1y;
          tp.lon = p1x;
          tp.isPoint = true;
          tp.edgeIdx = edgeIdx;
          tp.geometry = coords;
        }

        if (j < coords.length - 1) {
          // 2.step) Check if a vertical line on a
          // segment of the edge is closer to the
          // coordinates than the current minDist

          double p2y = SdGeoUtils.EPSG_4326_TO_900913_Lat(SdGeoUtils.latOf(coords[j + 1]));
          double p2x = SdGeoUtils.EPSG_4326_TO_900913_Lon(SdGeoUtils.lonOf(coords[j + 1]));

          double ay = p2y - p1y;
          double ax = p2x - p1x;

          double by = p3y - p1y;
          double bx = p3x - p1x;

          double aa = ax * ax + ay * ay;
          double ab = ax * bx + ay * by;
          // e is the position of the foot of the perpendicular along segment j..j+1; only 0..1
          // lies on the segment. Duplicate consecutive points give 0/0 = NaN, which passes this
          // check but yields a NaN distance that never beats minDist.
          double e = ab / aa;
          if (e < 0 || e > 1) {
            continue;
          }

          double p4y = p1y + ay * e;
          double p4x = p1x + ax * e;

          dist = StrictMath.hypot(p3x - p4x, p3y - p4y);
          // Strict comparison keeps the earlier candidate on ties, so a vertex tested first wins
          // over a segment at equal distance.
          if (dist < minDist) {
            minDist = dist;
            found = true;
            tp.isPoint = false;
            tp.edgeIdx = edgeIdx;
            // Off a point, pointIdx is the start of the segment holding the touch point.
            tp.pointIdx = j;
            tp.lat = p4y;
            tp.lon = p4x;
            tp.geometry = coords;
          }
        }
      }
    }

    if (found) {
      tp.lat = SdGeoUtils.EPSG_900913_TO_4326_Lat(tp.lat);
      tp.lon = SdGeoUtils.EPSG_900913_TO_4326_Lon(tp.lon);
      tp.splitEdgeAndCalcRatio();
      return tp;
    }

    return null;
  }

  private void splitEdgeAndCalcRatio() {
    int i = 0;
    int nIn = 0;
    int nOut = 0;

    // Both buffers are sized to the full geometry. When isPoint is false, pointIdx must be below
    // the last index, otherwise the inserted touch coordinate overflows geometryIn.
    geometryIn = new long[geometry.length];
    geometryOut = new long[geometry.length];

    for (; i <= pointIdx; i++) {
      geometryIn[nIn++] = geometry[i];
    }

    // On a point, stepping back makes that point shared: with 7 points and pointIdx 3, geometryIn
    // is points 0..3 and geometryOut is 3..6. Off a point, the touch coordinate T is added
    // instead: geometryIn is 0..3 plus T, geometryOut is T plus 4..6.
    if (isPoint) {
      i--;
    } else {
      long coord = SdGeoUtils.toCoord(lat, lon);
      geometryIn[nIn++] = coord;
      geometryOut[nOut++] = coord;
    }

    for (; i < geometry.length; i++) {
      geometryOut[nOut++] = geometry[i];
    }

    geometryIn = Arrays.copyOf(geometryIn, nIn);
    geometryOut = Arrays.copyOf(geometryOut, nOut);

    double edgeLen = SdGeoUtils.calcLengthKm(geometry);
    double edgeInLen = SdGeoUtils.calcLengthKm(geometryIn);
    // Share of the edge length before the touch point; 0 when touching point 0, 1 when touching
    // the last point.
    ratio = edgeInLen / edgeLen;
  }

  public SdSection[] createOutgoingSections(SdGraph sdGraph) {

    SdSection[] sections = null;
    int n = 0;

    // A touch on the first or last point reuses whole graph edges; anything else splits its edge
    // into two partial sections.
    boolean isSource = isPoint && pointIdx == 0;
    boolean isTarget = isPoint && pointIdx == geometry.length - 1;

    if (isSource || isTarget) {

      SdEdge[] edgesBuf = sdGraph.getEdgesBuffer();

      int idx;
      if (isSource) {
        idx = sdGraph.findFirstSiblingEdgeIdx(edgeIdx);
      } else {
        SdEdge edge = sdGraph.readEdge(edgeIdx, edgesBuf[0]);
        idx = edge.targetEdgeIdx;
      }

      n = sdGraph.findSiblingEdges(idx, edgesBuf);
      sections = new SdSection[n];

      for (int i = 0; i < n; i++) {
        // Sibling edges occupy consecutive indices starting at idx.
        int edgeIdx = idx + i;
        // edgesBuf is the graph's shared buffer, so each edge is copied to stay unchanged when the
        // buffer is filled again.
        SdEdge cpEdge = edgesBuf[i].copy();
        long[] coords = sdGraph.lookupGeometry(edgeIdx);
        sections[i] = new SdSection(edgeIdx, cpEdge, coords);
      }

    } else {
      n = 2;
      sections = new SdSection[n];

      // REVERSE
      int revEdgeIdx = sdGraph.findReverseEdgeIdx(edgeIdx);
      SdEdge e0 = sdGraph.readEdge(revEdgeIdx, new SdEdge());
      // Runs from the touch point back to the edge start on the reverse edge, carrying the ratio
      // share.
      sections[0] = new SdSection(revEdgeIdx, e0, geometryIn).reverseCoords().setAndApplyRatio(ratio);

      // SAME
      SdEdge e1 = sdGraph.readEdge(edgeIdx, new SdEdge());
      // Runs from the touch point to the edge end, carrying the remaining share.
      sections[1] = new SdSection(edgeIdx, e1, geometryOut).setAndApplyRatio(1.0d - ratio);

    }

    return sections;
  }

  public SdSection[] createIncomingSections(SdGraph sdGraph) {
    SdSection[] sections = createOutgoingSections(sdGraph);

    for (SdSection s : sections) {
      SdEdge e = s.getEdge();

      // Turns each outgoing section around so it ends at the touch point. noTurnBits -1 sets every
      // bit, and flags and metaByte come from the reverse edge.
      int revIdx = sdGraph.findReverseEdgeIdx(s.getEdgeIdx());
      SdEdge re = sdGraph.readEdge(revIdx, new SdEdge());

      s.setEdgeIdx(revIdx).reverseCoords();

      e.targetEdgeIdx = 0;
      e.targetLat = (float) lat;
      e.targetLon = (float) lon;
      e.noTurnBits = -1;
      e.flags = re.flags;
      e.metaByte = re.metaByte;
    }

    return sections;
  }

  /**
   * Writes an array of longs as long array as defined by the data output.
   */
  private static void writeGeometry(long[] coords, DataOutput dos) throws Exception {

    int n = null == coords ? 0 : coords.length;

    dos.writeInt(n);
    for (int i = 0; i < n; i++) {
      dos.writeLong(coords[i]);
    }
  }

  /**
   * Loads a long array as defined by the data output.
   */
  private static long[] loadGeometry(DataInput dis) throws Exception {
    int n = dis.readInt();
    // A null geometry is written as length 0, so both null and empty come back as null.
    if (0 == n) {
      return null;
    }

    long[] coords = new long[n];

    for (int i = 0; i < n; i++) {
      coords[i] = dis.readLong();
    }

    return coords;
  }

}
