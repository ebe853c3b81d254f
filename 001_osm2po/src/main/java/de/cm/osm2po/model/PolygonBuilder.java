/*
 * Groups way geometries by the relation they belong to and turns each group into a multipolygon.
 * collectMemberships is called for each way first; it keeps only memberships whose class passes a
 * bit test and whose role marks a part as outer or inner, and files the way's nodes under a
 * Polygonizer keyed by relation id. Iterating then visits the polygonizers in hash-map order. Each
 * next() chains that relation's parts into closed rings, pairs inner rings with outer rings, and
 * clears the parts. The iterator position lives in a field shared by every iterator this builder
 * hands out.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.VarString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PolygonBuilder implements Iterable<MultiPolygon> {

    private Log log = null;

    private Map<Long, Polygonizer> polygonizerMap;
    private Iterator<Polygonizer> iterator;

    public PolygonBuilder(Log log) {
        this.log = null == log ? Log.empty() : log;
        polygonizerMap = new HashMap<>(1024);
    }

    public void collectMemberships(Way way) {
        if (null == way.getMemberships()) return;

        for (Membership membership : way.getMemberships()) {

            byte clazz = membership.getClazz();
            // Masking off the low four bits compares only the high bits of the class; two such
            // prefixes are accepted and every other membership is ignored.
            if (-64 == (~0xf & clazz)
                    || -48 == (~0xf & clazz)) {

                boolean isOuter;
                // Roles 0 and 6 count as outer and 7 as inner; any other role skips this
                // membership, and the loop goes on with the next one.
                switch (membership.getRole()) {
                    case 0:
                    case 6: isOuter = true; break;
                    case 7: isOuter = false; break;
                    default: continue;
                }

                long id = membership.getId();

                // The first membership seen for a relation fixes its class, flags and name; later
                // ways only add parts.
                Polygonizer polygonizer = polygonizerMap.get(id);
                if (null == polygonizer) {
                    int flags = membership.getFlags();
                    VarString name = membership.getName();
                    polygonizer = new Polygonizer(id, clazz, flags, name);
                    polygonizerMap.put(membership.getId(), polygonizer);
                }

                // Each way becomes one part, so a way in several qualifying relations is added to
                // each of them.
                polygonizer.addPart(new LatLons().setCoords(way.getNodes()), isOuter);
            }
        }

    }

    /**
     * Accumulates one relation's outer and inner parts in two growable arrays, with counts
     * tracking the filled slots.
     */
    private final class Polygonizer {

        private long id;
        private byte clazz;
        private int flags;
        private VarString name;
        private LatLons[] outerWays;
        private int nOuterWays;
        private LatLons[] innerWays;
        private int nInnerWays;

        private Polygonizer(long id, byte clazz, int flags, VarString name) {
            this.id = id;
            this.clazz = clazz;
            this.flags = flags;
            this.name = name;
            this.outerWays = null;
            this.nOuterWays = 0;
            this.innerWays = null;
            this.nInnerWays = 0;
        }


        private final void addPart(LatLons part, boolean isOuter) {
            if (null == part) return;
            if (isOuter) {
                if (null == outerWays) {
                    outerWays = new LatLons[8];
                }
                // Capacity starts at 8 and doubles when full, so the ninth outer part grows the
                // array to 16.
                if (nOuterWays == outerWays.length) {
                    outerWays = Arrays.copyOf(outerWays, nOuterWays << 1);
                }
                outerWays[nOuterWays++] = part;
            }
            else {
                if (null == innerWays) {
                    innerWays = new LatLons[8];
                }
                if (nInnerWays == innerWays.length) {
                    innerWays = Arrays.copyOf(innerWays, nInnerWays << 1);
                }
                innerWays[nInnerWays++] = part;
            }
        }

        /**
         * After the rings are built the part arrays are reset, so a second call finds no parts and
         * returns a multipolygon with no polygons.
         */
        private MultiPolygon polygonize() {

            List<LatLons[]> polygonList = new ArrayList<>();

            List<LatLons> outerRingList = ringify(outerWays, nOuterWays);
            List<LatLons> innerRingList = ringify(innerWays, nInnerWays);

            for (LatLons outerRing : outerRingList) {
                // Rings with negative area are reversed, so all rings share one winding direction.
                if (outerRing.area() < 0) outerRing.reverse();
                LatLons[] rings = { outerRing };

                if (!innerRingList.isEmpty()) {
                    // An inner ring is attached to every outer ring whose bounding contains it;
                    // inner rings contained by none are left out.
                    Bounding bounding = new Bounding(outerRing);
                    for (LatLons innerRing : innerRingList) {
                        if (innerRing.area() < 0) innerRing.reverse();
                        if (bounding.contains(innerRing)) {
                            int size = rings.length;
                            rings = Arrays.copyOf(rings, (size + 1));
                            rings[size] = innerRing;
                        }
                    }
                }

                polygonList.add(rings);
            }


            outerWays = null;
            nOuterWays = 0;
            innerWays = null;
            nInnerWays = 0;

            int index = 0;
            LatLons[][] osmMultiPoly = new LatLons[polygonList.size()][];
            for (LatLons[] poly : polygonList) {
                osmMultiPoly[index++] = poly;
            }

            return new MultiPolygon(id, clazz, flags, name, osmMultiPoly);
        }

        /**
         * Greedily chains segments into closed rings. Each outer step tries the unused segments
         * from slot j on, and the first one that concat accepts is swapped into slot j; this
         * reorders the caller's array and keeps used segments below j. A findLastRing result above
         * zero cuts the closed ring off the tail, and the line restarts from that ring's first
         * coordinate. Zero means the whole line is a ring, and a fresh line begins.
         */
        private List<LatLons> ringify(LatLons[] segments, int count) {
            List<LatLons> returnList = new ArrayList<>();
            LatLons line = new LatLons();

            int nChained = 0;
            for (int j = 0; j < count; j++) {
                int nChainedBefore = nChained;
                for (int i = j; i < count; i++) {
                    if (!line.concat(segments[i], true)) continue;
                    ++nChained;
                    {
                        LatLons tmp = segments[i];
                        segments[i] = segments[j];
                        segments[j] = tmp;
                    }
                    int ringBeginIdx = line.findLastRing();
                    if (ringBeginIdx > 0) {
                        final LatLons ring = line.crop(ringBeginIdx);
                        returnList.add(ring);
                        line.append(ring.getCoord(0));
                    } else if (ringBeginIdx == 0) {
                        returnList.add(line);
                        line = new LatLons();
                    }
                    // At most one segment is chained per outer step.
                    break;
                }
                // Nothing joins the open line, so it never closes: it is dropped and slot j starts
                // a new line.
                if (nChainedBefore == nChained && line.getSize() > 0) {
                    line = new LatLons();
                    j--;
                }
            }

            // Segments never joined to a line count as missing, e.g. 5 parts of which 4 chained
            // logs 1 missing.
            int nMissing = count - nChained;
            if (nMissing > 0 && log.isEnabled(1)) {
                log.data("Relation " + id + " (" + clazz + " " + name + ") " + nMissing + " ways missing");
            }
            return returnList;
        }
    }


    /**
     * hasNext() lazily starts a walk over the polygonizers and clears it on exhaustion, so a later
     * pass starts over; next() needs a preceding true hasNext().
     */
    @Override
    public Iterator<MultiPolygon> iterator() {
        return new Iterator<MultiPolygon>() {
            @Override
            public boolean hasNext() {
                if (null == iterator) {
                    iterator = polygonizerMap.values().iterator();
                }

                if (!iterator.hasNext()) {
                    iterator = null;
                    return false;
                }

                return true;
            }

            @Override
            public MultiPolygon next() {
                Polygonizer polygonizer = iterator.next();
                return polygonizer.polygonize();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Iterator.remove() not supported");
            }
        };
    }
}
